/*
 * Connects the share-to-PC row's three views to a ShareSendReceiveAdapter.PCViewHolder and nulls
 * them again in unbind.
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

public class ShareSendReceiveAdapter$PCViewHolder_ViewBinding<T extends ShareSendReceiveAdapter.PCViewHolder>
  implements Unbinder
{
  protected T target;
  
  @UiThread
  public ShareSendReceiveAdapter$PCViewHolder_ViewBinding(T target, View source)
  {
    this.target = target;
    // webShareLinear comes from ripple_web_share and must be a RippleView, since the adapter
    // attaches its ripple-complete listener to it. A missing id or a wrong type throws here, while
    // the holder is being constructed.
    target.webShareLinear = Utils.findRequiredViewAsType(source, R.id.ripple_web_share, "field 'webShareLinear'", RippleView.class);
    target.webShareImage = Utils.findRequiredViewAsType(source, R.id.web_share_image, "field 'webShareImage'", ImageView.class);
    target.webShare = Utils.findRequiredViewAsType(source, R.id.web_share, "field 'webShare'", CardView.class);
  }
  
  @Override
  @CallSuper
  public void unbind()
  {
    T target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    target.webShareLinear = null;
    target.webShareImage = null;
    // Cleared after the holder's fields, so a repeat unbind hits the null check and throws.
    target.webShare = null;
    this.target = null;
  }
}
