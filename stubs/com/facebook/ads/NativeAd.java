/*
 * Stand-in for Facebook Audience Network's NativeAd (ads are not rebuilt): no ad is ever made.
 */
package com.facebook.ads;

public class NativeAd {

    public enum MediaCacheFlag {
        NONE, ICON, IMAGE, ALL
    }
}
