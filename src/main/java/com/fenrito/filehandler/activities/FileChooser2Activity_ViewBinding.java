/*
 * Connects a FileChooser2Activity's grid field to the view with its id under a given root view,
 * and clears it again on unbind.
 */
package com.fenrito.filehandler.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.GridView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenrito.filehandler.R;

public class FileChooser2Activity_ViewBinding<T extends FileChooser2Activity> implements Unbinder {
  protected T target;

  @UiThread
  public FileChooser2Activity_ViewBinding(T target, View source) {
    this.target = target;

    target.mGridView = Utils.findRequiredViewAsType(source, R.id.docs_recycler_view, "field 'mGridView'", GridView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // The target becomes null once unbind has run, so unbinding twice throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mGridView = null;

    this.target = null;
  }
}
