/*
 * Connects the views of one app-recommendation row to the fields of a
 * ShareSendReceiveAdapter.AdViewHolder and later lets them go. The constructor looks up thirteen
 * views in the row by id and stores each one in the holder. unbind nulls those same fields and
 * then this binding's own target. So the constructor must run before unbind, and unbind may run
 * only once.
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
import com.lorbeto.file.manager.explorer.view.CustomTextView;

/**
 * ButterKnife.bind on an AdViewHolder finds this class by the holder's class name plus
 * _ViewBinding and calls the public (T, View) constructor, so both the name and the signature must
 * stay as they are.
 */
public class ShareSendReceiveAdapter$AdViewHolder_ViewBinding<T extends ShareSendReceiveAdapter.AdViewHolder>
  implements Unbinder
{
  protected T target;
  
  @UiThread
  public ShareSendReceiveAdapter$AdViewHolder_ViewBinding(T target, View source)
  {
    this.target = target;
    // Each lookup throws if source has no view with the id or if the view is of another type; the
    // quoted text names the field in that error.
    target.adIcon1 = Utils.findRequiredViewAsType(source, R.id.ad_icon_1, "field 'adIcon1'", ImageView.class);
    target.adTitle1 = Utils.findRequiredViewAsType(source, R.id.ad_title_1, "field 'adTitle1'", CustomTextView.class);
    target.adDesc1 = Utils.findRequiredViewAsType(source, R.id.ad_desc_1, "field 'adDesc1'", CustomTextView.class);
    target.adParent1 = Utils.findRequiredViewAsType(source, R.id.ad_parent_1, "field 'adParent1'", LinearLayout.class);
    target.adIcon2 = Utils.findRequiredViewAsType(source, R.id.ad_icon_2, "field 'adIcon2'", ImageView.class);
    target.adTitle2 = Utils.findRequiredViewAsType(source, R.id.ad_title_2, "field 'adTitle2'", CustomTextView.class);
    target.adDesc2 = Utils.findRequiredViewAsType(source, R.id.ad_desc_2, "field 'adDesc2'", CustomTextView.class);
    target.adParent2 = Utils.findRequiredViewAsType(source, R.id.ad_parent_2, "field 'adParent2'", LinearLayout.class);
    target.adIcon3 = Utils.findRequiredViewAsType(source, R.id.ad_icon_3, "field 'adIcon3'", ImageView.class);
    target.adTitle3 = Utils.findRequiredViewAsType(source, R.id.ad_title_3, "field 'adTitle3'", CustomTextView.class);
    target.adDesc3 = Utils.findRequiredViewAsType(source, R.id.ad_desc_3, "field 'adDesc3'", CustomTextView.class);
    target.adParent3 = Utils.findRequiredViewAsType(source, R.id.ad_parent_3, "field 'adParent3'", LinearLayout.class);
    target.card = Utils.findRequiredViewAsType(source, R.id.card, "field 'card'", CardView.class);
  }
  
  @Override
  @CallSuper
  public void unbind()
  {
    // A null target means unbind has already run, so a second call throws instead of doing
    // nothing.
    T target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    target.adIcon1 = null;
    target.adTitle1 = null;
    target.adDesc1 = null;
    target.adParent1 = null;
    target.adIcon2 = null;
    target.adTitle2 = null;
    target.adDesc2 = null;
    target.adParent2 = null;
    target.adIcon3 = null;
    target.adTitle3 = null;
    target.adDesc3 = null;
    target.adParent3 = null;
    target.card = null;
    this.target = null;
  }
}
