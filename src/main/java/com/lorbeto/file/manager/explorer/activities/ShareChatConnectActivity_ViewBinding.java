/*
 * Links an activity's view fields to the views with matching ids inside a source view, and later
 * clears those links. The constructor must run once with the inflated layout before the fields are
 * read. unbind then nulls every field the constructor set and drops the target, so a second call
 * to unbind fails.
 */
package com.lorbeto.file.manager.explorer.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorbeto.file.manager.explorer.R;

/**
 * Holds the target only between construction and unbind; a null target marks the bindings as
 * cleared.
 */
public class ShareChatConnectActivity_ViewBinding<T extends ShareChatConnectActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ShareChatConnectActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from source or the view is not of the given class,
    // and the quoted field name goes into that error message.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.size = Utils.findRequiredViewAsType(source, R.id.size, "field 'size'", LinearLayout.class);
    target.duration = Utils.findRequiredViewAsType(source, R.id.duration, "field 'duration'", LinearLayout.class);
    target.upper = Utils.findRequiredViewAsType(source, R.id.upper, "field 'upper'", RelativeLayout.class);
    target.bar = Utils.findRequiredViewAsType(source, R.id.bar, "field 'bar'", LinearLayout.class);
    target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
    target.lower = Utils.findRequiredViewAsType(source, R.id.lower, "field 'lower'", LinearLayout.class);
    target.select = Utils.findRequiredViewAsType(source, R.id.select, "field 'select'", Button.class);
    target.chat = Utils.findRequiredViewAsType(source, R.id.chat, "field 'chat'", ImageView.class);
    target.editText = Utils.findRequiredViewAsType(source, R.id.editText, "field 'editText'", EditText.class);
    target.sendAction = Utils.findRequiredViewAsType(source, R.id.send_action, "field 'sendAction'", ImageView.class);
    target.messageLayout = Utils.findRequiredViewAsType(source, R.id.message_layout, "field 'messageLayout'", LinearLayout.class);
    target.digitSize = Utils.findRequiredViewAsType(source, R.id.digitSize, "field 'digitSize'", TextView.class);
    target.digitDuration = Utils.findRequiredViewAsType(source, R.id.digitDuration, "field 'digitDuration'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // After the first unbind the target is null, so a second call throws here instead of touching
    // the activity's fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.toolbar = null;
    target.size = null;
    target.duration = null;
    target.upper = null;
    target.bar = null;
    target.recycler = null;
    target.lower = null;
    target.select = null;
    target.chat = null;
    target.editText = null;
    target.sendAction = null;
    target.messageLayout = null;
    target.digitSize = null;
    target.digitDuration = null;

    // Dropping the target here is what makes the guard above trip on any later call.
    this.target = null;
  }
}
