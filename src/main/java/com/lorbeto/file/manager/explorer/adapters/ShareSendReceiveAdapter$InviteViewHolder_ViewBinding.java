/*
 * Connects the invite row's three views to a ShareSendReceiveAdapter.InviteViewHolder and releases
 * them on unbind, which may be called only once.
 */
package com.lorbeto.file.manager.explorer.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.andexert.library.RippleView;
import com.lorbeto.file.manager.explorer.R;

public class ShareSendReceiveAdapter$InviteViewHolder_ViewBinding<T extends ShareSendReceiveAdapter.InviteViewHolder>
  implements Unbinder
{
  protected T target;
  
  @UiThread
  public ShareSendReceiveAdapter$InviteViewHolder_ViewBinding(T target, View source)
  {
    this.target = target;
    // inviteLinear is read from the id ripple_invite as a RippleView. The adapter sets its
    // ripple-complete listener, so this view must be a RippleView in layout_invite.
    target.inviteLinear = Utils.findRequiredViewAsType(source, R.id.ripple_invite, "field 'inviteLinear'", RippleView.class);
    target.inviteImage = Utils.findRequiredViewAsType(source, R.id.invite_image, "field 'inviteImage'", ImageView.class);
    target.invite = Utils.findRequiredViewAsType(source, R.id.invite, "field 'invite'", CardView.class);
  }
  
  @Override
  @CallSuper
  public void unbind()
  {
    T target = this.target;
    if (target == null) {
      // A null target shows the bindings were already cleared.
      throw new IllegalStateException("Bindings already cleared.");
    }
    target.inviteLinear = null;
    target.inviteImage = null;
    target.invite = null;
    this.target = null;
  }
}
