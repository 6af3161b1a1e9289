/*
 * Stand-in for the StartApp SDK's AdEventListener (ads are not rebuilt).
 */
package com.startapp.android.publish;

public interface AdEventListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
