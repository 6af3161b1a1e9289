/*
 * Connects an EditorActivity's text field and its forward and backward buttons to the views with
 * matching ids under a given root view. Unbind later clears those fields and drops the target.
 */
package com.fenrito.filehandler.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenrito.filehandler.R;

public class EditorActivity_ViewBinding<T extends EditorActivity> implements Unbinder {
  protected T target;

  @UiThread
  public EditorActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup is required: a missing id or a view of another type fails here, and the quoted
    // field name identifies the field in that failure.
    target.mEditText = Utils.findRequiredViewAsType(source, R.id.rich_edit_text, "field 'mEditText'", EditText.class);
    target.forward = Utils.findRequiredViewAsType(source, R.id.text_forward, "field 'forward'", ImageButton.class);
    target.backward = Utils.findRequiredViewAsType(source, R.id.text_backward, "field 'backward'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // The target is null only after an earlier unbind, so a second call throws instead of passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mEditText = null;
    target.forward = null;
    target.backward = null;

    this.target = null;
  }
}
