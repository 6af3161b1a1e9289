/*
 * Copies eight views from the dialog's layout into ConnectedUserDialogFragment's fields at
 * construction and sets them back to null on unbind. A second unbind throws, because the first one
 * clears target.
 */
package com.lorbeto.file.manager.explorer.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.view.CustomTextView;

/**
 * Binds the views of the connected users dialog to ConnectedUserDialogFragment's fields and keeps
 * the fragment until unbind.
 */
public class ConnectedUserDialogFragment_ViewBinding<T extends ConnectedUserDialogFragment> implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind tests it to detect a repeated call.
   */
  protected T target;

  /**
   * Annotated for the main thread, where views must be accessed.
   */
  @UiThread
  public ConnectedUserDialogFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from source or the view is of another class.
    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", CustomTextView.class);
    target.nameLayout = Utils.findRequiredViewAsType(source, R.id.name_layout, "field 'nameLayout'", LinearLayout.class);
    target.users = Utils.findRequiredViewAsType(source, R.id.users, "field 'users'", CustomTextView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
    target.buttonSend = Utils.findRequiredViewAsType(source, R.id.button_send, "field 'buttonSend'", TextView.class);
    target.buttonCancel = Utils.findRequiredViewAsType(source, R.id.button_cancel, "field 'buttonCancel'", TextView.class);
    target.controls = Utils.findRequiredViewAsType(source, R.id.controls, "field 'controls'", LinearLayout.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing the fields leaves the fragment holding no views from the old hierarchy.
    target.icon = null;
    target.name = null;
    target.nameLayout = null;
    target.users = null;
    target.container = null;
    target.buttonSend = null;
    target.buttonCancel = null;
    target.controls = null;

    // Cleared last, which marks the binding as released for any later unbind.
    this.target = null;
  }
}
