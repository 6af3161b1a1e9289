/*
 * Stand-in for the StartApp SDK's StartAppNativeAd (ads are not rebuilt): every load reports that
 * no ad was received, and the list of ads stays empty.
 */
package com.startapp.android.publish.nativead;

import android.content.Context;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;

import java.util.ArrayList;

public class StartAppNativeAd extends Ad {

    public StartAppNativeAd(Context context) {
    }

    public void loadAd(NativeAdPreferences preferences, AdEventListener listener) {
        errorMessage = "No ad";
        // The failure callback runs synchronously, before loadAd returns, while the SDK reports
        // only after its ad request finishes.
        listener.onFailedToReceiveAd(this);
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return new ArrayList<>();
    }
}
