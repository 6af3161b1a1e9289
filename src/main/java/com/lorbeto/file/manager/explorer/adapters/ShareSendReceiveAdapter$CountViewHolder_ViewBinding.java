/*
 * Connects the seventeen views of the share-history count row to the fields of a
 * ShareSendReceiveAdapter.CountViewHolder and releases them again. The constructor fills every
 * field from the row before the adapter reads apkCount, imageCount, musicCount, videoCount and
 * share. unbind nulls the same seventeen fields and clears target, so it works once per
 * construction.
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
 * ButterKnife.bind(this, view) in the CountViewHolder constructor finds this class by name and
 * constructor signature, so renaming the holder or this class breaks the binding.
 */
public class ShareSendReceiveAdapter$CountViewHolder_ViewBinding<T extends ShareSendReceiveAdapter.CountViewHolder>
  implements Unbinder
{
  /**
   * Non-null from construction until unbind; the null check in unbind depends on this.
   */
  protected T target;
  
  @UiThread
  public ShareSendReceiveAdapter$CountViewHolder_ViewBinding(T target, View source)
  {
    this.target = target;
    // Lookups run in a fixed order and stop at the first missing or wrongly typed view, which
    // throws. The row layout must therefore contain all seventeen ids with these view types.
    target.app = Utils.findRequiredViewAsType(source, R.id.app, "field 'app'", ImageView.class);
    target.apk = Utils.findRequiredViewAsType(source, R.id.apk, "field 'apk'", CustomTextView.class);
    target.apkCount = Utils.findRequiredViewAsType(source, R.id.apk_count, "field 'apkCount'", CustomTextView.class);
    target.apps = Utils.findRequiredViewAsType(source, R.id.apps, "field 'apps'", LinearLayout.class);
    target.video = Utils.findRequiredViewAsType(source, R.id.video, "field 'video'", ImageView.class);
    target.videoTitle = Utils.findRequiredViewAsType(source, R.id.video_title, "field 'videoTitle'", CustomTextView.class);
    target.videoCount = Utils.findRequiredViewAsType(source, R.id.video_count, "field 'videoCount'", CustomTextView.class);
    target.videos = Utils.findRequiredViewAsType(source, R.id.videos, "field 'videos'", LinearLayout.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    target.imageTitle = Utils.findRequiredViewAsType(source, R.id.image_title, "field 'imageTitle'", CustomTextView.class);
    target.imageCount = Utils.findRequiredViewAsType(source, R.id.image_count, "field 'imageCount'", CustomTextView.class);
    target.images = Utils.findRequiredViewAsType(source, R.id.images, "field 'images'", LinearLayout.class);
    target.music = Utils.findRequiredViewAsType(source, R.id.music, "field 'music'", ImageView.class);
    target.musicTitle = Utils.findRequiredViewAsType(source, R.id.music_title, "field 'musicTitle'", CustomTextView.class);
    target.musicCount = Utils.findRequiredViewAsType(source, R.id.music_count, "field 'musicCount'", CustomTextView.class);
    target.musics = Utils.findRequiredViewAsType(source, R.id.musics, "field 'musics'", LinearLayout.class);
    target.share = Utils.findRequiredViewAsType(source, R.id.share, "field 'share'", CardView.class);
  }
  
  @Override
  @CallSuper
  public void unbind()
  {
    T target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Dropping these references means the holder no longer keeps the row's views after unbind.
    target.app = null;
    target.apk = null;
    target.apkCount = null;
    target.apps = null;
    target.video = null;
    target.videoTitle = null;
    target.videoCount = null;
    target.videos = null;
    target.image = null;
    target.imageTitle = null;
    target.imageCount = null;
    target.images = null;
    target.music = null;
    target.musicTitle = null;
    target.musicCount = null;
    target.musics = null;
    target.share = null;
    // Cleared last, so a second unbind call finds null and throws.
    this.target = null;
  }
}
