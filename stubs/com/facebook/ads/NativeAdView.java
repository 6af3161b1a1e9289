/*
 * Stand-in for Facebook Audience Network's NativeAdView (ads are not rebuilt): only its Type.
 */
package com.facebook.ads;

public class NativeAdView {

    public enum Type {
        HEIGHT_100, HEIGHT_120, HEIGHT_300, HEIGHT_400
    }
}
