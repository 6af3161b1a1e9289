/*
 * Binds the views of ReceiveWaitActivity's layout into the activity's fields and clears them
 * again. The constructor looks up each view by id under the given root and stores it in the
 * matching field of the target. unbind nulls those same fields and drops the target, so each
 * binding can be unbound once.
 */
package com.lorbeto.file.manager.explorer.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.view.CustomTextView;
import com.lorbeto.file.manager.explorer.view.DottedProgressBar;
import com.lorbeto.file.manager.explorer.view.InnerRippleAnimation;

public class ReceiveWaitActivity_ViewBinding<T extends ReceiveWaitActivity> implements Unbinder {
  protected T target;

  /**
   * Each lookup fails with an error naming the field if the id is absent under source or the view
   * is not of the requested class, so the layout must contain all nine ids.
   */
  @UiThread
  public ReceiveWaitActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.buttonInvite = Utils.findRequiredViewAsType(source, R.id.button_invite, "field 'buttonInvite'", Button.class);
    target.icon = Utils.findRequiredViewAsType(source, R.id.image, "field 'icon'", ImageView.class);
    target.parent = Utils.findRequiredViewAsType(source, R.id.parent, "field 'parent'", RelativeLayout.class);
    target.iconParent = Utils.findRequiredViewAsType(source, R.id.icon_parent, "field 'iconParent'", InnerRippleAnimation.class);
    target.inviteToConnect = Utils.findRequiredViewAsType(source, R.id.invite_to_connect, "field 'inviteToConnect'", CustomTextView.class);
    target.tapSend = Utils.findRequiredViewAsType(source, R.id.tap_send, "field 'tapSend'", CustomTextView.class);
    target.sendApk = Utils.findRequiredViewAsType(source, R.id.send_apk, "field 'sendApk'", CustomTextView.class);
    target.ipText = Utils.findRequiredViewAsType(source, R.id.ip_text, "field 'ipText'", CustomTextView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", DottedProgressBar.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws instead of silently clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.buttonInvite = null;
    target.icon = null;
    target.parent = null;
    target.iconParent = null;
    target.inviteToConnect = null;
    target.tapSend = null;
    target.sendApk = null;
    target.ipText = null;
    target.progress = null;

    // Dropping the reference also lets the activity be collected even if this binder outlives it.
    this.target = null;
  }
}
