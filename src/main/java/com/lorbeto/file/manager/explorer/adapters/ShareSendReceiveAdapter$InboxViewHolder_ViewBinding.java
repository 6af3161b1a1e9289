/*
 * Connects the inbox row's three views to a ShareSendReceiveAdapter.InboxViewHolder when
 * constructed and nulls them on unbind, which may run only once.
 */
package com.lorbeto.file.manager.explorer.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorbeto.file.manager.explorer.R;

public class ShareSendReceiveAdapter$InboxViewHolder_ViewBinding<T extends ShareSendReceiveAdapter.InboxViewHolder>
  implements Unbinder
{
  protected T target;
  
  @UiThread
  public ShareSendReceiveAdapter$InboxViewHolder_ViewBinding(T target, View source)
  {
    this.target = target;
    // Each required lookup throws if the id is absent or the view type differs. inbox_count is not
    // looked up here, so the adapter finds it itself on each bind.
    target.inboxLinear = Utils.findRequiredViewAsType(source, R.id.inbox_linear, "field 'inboxLinear'", LinearLayout.class);
    target.inboxImage = Utils.findRequiredViewAsType(source, R.id.inbox_image, "field 'inboxImage'", ImageView.class);
    target.inbox = Utils.findRequiredViewAsType(source, R.id.inbox, "field 'inbox'", CardView.class);
  }
  
  @Override
  @CallSuper
  public void unbind()
  {
    T target = this.target;
    // Reached on a second unbind.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    target.inboxLinear = null;
    target.inboxImage = null;
    target.inbox = null;
    this.target = null;
  }
}
