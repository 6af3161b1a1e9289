/*
 * Stand-in for the StartApp SDK's NativeAdPreferences (ads are not rebuilt).
 */
package com.startapp.android.publish.nativead;

public class NativeAdPreferences {

    /**
     * These setters ignore their arguments and only return this, while the SDK's preferences keep
     * the values for the next load.
     */
    public NativeAdPreferences setAdsNumber(int adsNumber) {
        return this;
    }

    public NativeAdPreferences setAutoBitmapDownload(boolean autoBitmapDownload) {
        return this;
    }

    public NativeAdPreferences setPrimaryImageSize(int size) {
        return this;
    }
}
