/*
 * Stand-in for Facebook Audience Network's NativeAdsManager (ads are not rebuilt): it never loads
 * an ad and answers every load with an error.
 */
package com.facebook.ads;

import android.content.Context;

public class NativeAdsManager {

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private Listener listener;

    /**
     * The arguments are ignored here; Audience Network uses the placement id and count when ads
     * load.
     */
    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds(NativeAd.MediaCacheFlag flag) {
        if (listener != null) {
            listener.onAdError(new AdError("No ad"));
        }
    }

    public boolean isLoaded() {
        return false;
    }
}
