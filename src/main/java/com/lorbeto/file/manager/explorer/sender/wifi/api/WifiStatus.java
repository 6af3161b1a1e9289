/*
 * Wraps the system WifiManager to check whether Wi-Fi is on and, on request, switch it on; the
 * manager is taken from the application context, so holding it keeps no Activity alive.
 */
package com.lorbeto.file.manager.explorer.sender.wifi.api;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.lorbeto.file.manager.explorer.AppConfig;

/**
 * Whether Wi-Fi is on, and turning it on.
 */
public class WifiStatus {

    private final WifiManager mWifiManager;

    public WifiStatus(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * With 0 only tells whether Wi-Fi is on; with 1 also turns it on when it is off, and tells
     * whether that was done.
     */
    public boolean checkWifi(int action) {
        // If Wi-Fi is already on, this returns true for any action without touching the radio.
        if (mWifiManager.isWifiEnabled()) {
            return true;
        }
        if (action == 1) {
            // The result of setWifiEnabled is returned as is; any action other than 1 falls
            // through to false.
            boolean enabled = mWifiManager.setWifiEnabled(true);
            AppConfig.log("wifi turned on " + enabled);
            return enabled;
        }
        return false;
    }
}
