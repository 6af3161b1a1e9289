/*
 * Stand-in for Facebook Audience Network's NativeAdScrollView (ads are not rebuilt): an empty view.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class NativeAdScrollView extends LinearLayout {

    /**
     * The manager and type are ignored here; Audience Network's view shows the manager's ads in
     * that layout.
     */
    public NativeAdScrollView(Context context, NativeAdsManager manager, NativeAdView.Type type) {
        super(context);
    }
}
