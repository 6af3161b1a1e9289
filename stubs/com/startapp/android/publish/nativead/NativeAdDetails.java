/*
 * Stand-in for the StartApp SDK's NativeAdDetails (ads are not rebuilt): no ad ever has details.
 */
package com.startapp.android.publish.nativead;

import android.content.Context;

public interface NativeAdDetails {
    String getTitle();

    String getDescription();

    String getImageUrl();

    float getRating();

    void sendImpression(Context context);

    void sendClick(Context context);
}
