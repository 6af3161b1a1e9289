/*
 * Binds CropperActivity's single crop view from a layout by id and clears it on unbind. The target
 * reference is dropped afterwards, so unbinding twice throws IllegalStateException.
 */
package com.fenrito.filehandler.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenrito.filehandler.R;
import com.theartofdev.edmodo.cropper.CropImageView;

public class CropperActivity_ViewBinding<T extends CropperActivity> implements Unbinder {
  protected T target;

  @UiThread
  public CropperActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Fails immediately if cropImageView is missing or is not a CropImageView.
    target.mCropImageView = Utils.findRequiredViewAsType(source, R.id.cropImageView, "field 'mCropImageView'", CropImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mCropImageView = null;

    this.target = null;
  }
}
