/*
 * Wires eleven views of the send and receive hub's layout into fields of the given activity, and
 * clears them again on unbind. Every lookup is required, so the constructor must run after source
 * holds the inflated layout. unbind nulls each field and then drops the activity, so this object
 * holds the activity only between those two calls. The caller keeps it as an Unbinder and may call
 * unbind just once.
 */
package com.lorbeto.file.manager.explorer.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorbeto.file.manager.explorer.R;

/**
 * Binds the views of the send and receive hub's layout to SendReceiveActivity's fields and keeps
 * the activity until unbind.
 */
public class SendReceiveActivity_ViewBinding<T extends SendReceiveActivity> implements Unbinder {
  /**
   * Null after unbind; that null is what marks the bindings as cleared.
   */
  protected T target;

  @UiThread
  public SendReceiveActivity_ViewBinding(T target, View source) {
    // Stored first so that unbind can later reach the same activity whose fields were filled.
    this.target = target;

    // Each lookup throws if the id is missing from source or the view is of another class; the
    // quoted field name only labels that error.
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar_layout, "field 'appBarLayout'", AppBarLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.collapsingToolbar = Utils.findRequiredViewAsType(source, R.id.collapsing_toolbar, "field 'collapsingToolbar'", CollapsingToolbarLayout.class);
    target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
    target.layoutSendReceiveCollapse = Utils.findRequiredViewAsType(source, R.id.layout_send_receive_collapse, "field 'layoutSendReceiveCollapse'", LinearLayout.class);
    target.textView3 = Utils.findRequiredViewAsType(source, R.id.textView3, "field 'textView3'", TextView.class);
    // The two collapse buttons are bound as TextView, so any TextView subclass at these ids passes
    // the type check.
    target.buttonSendCollapse = Utils.findRequiredViewAsType(source, R.id.button_send_collapse, "field 'buttonSendCollapse'", TextView.class);
    target.buttonReceiveCollapse = Utils.findRequiredViewAsType(source, R.id.button_receive_collapse, "field 'buttonReceiveCollapse'", TextView.class);
    // The invite control is looked up as a RelativeLayout container, unlike the receive and send
    // controls below, which must be Buttons.
    target.rippleButtonInvite = Utils.findRequiredViewAsType(source, R.id.button_invite, "field 'rippleButtonInvite'", RelativeLayout.class);
    target.rippleButtonReceive = Utils.findRequiredViewAsType(source, R.id.button_receive, "field 'rippleButtonReceive'", Button.class);
    target.rippleButtonSend = Utils.findRequiredViewAsType(source, R.id.button_send, "field 'rippleButtonSend'", Button.class);
  }

  /**
   * CallSuper requires a subclass that overrides unbind to call this one, so these fields still
   * get cleared.
   */
  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind fails here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling each field stops the activity from keeping the views alive, and any later use of a
    // field by the activity finds null.
    target.appBarLayout = null;
    target.toolbar = null;
    target.collapsingToolbar = null;
    target.recycler = null;
    target.layoutSendReceiveCollapse = null;
    target.textView3 = null;
    target.buttonSendCollapse = null;
    target.buttonReceiveCollapse = null;
    target.rippleButtonInvite = null;
    target.rippleButtonReceive = null;
    target.rippleButtonSend = null;

    // Dropping the activity last ends this object's hold on it once all fields are cleared.
    this.target = null;
  }
}
