/*
 * Constant order matters: getWifiApState maps the hidden number to a constant by index, so
 * reordering these changes every mapping.
 */
package com.lorbeto.file.manager.explorer.sender.wifihotspotutils;

/**
 * The states of the Wi-Fi hotspot, in the order of WifiManager's hidden WIFI_AP_STATE_* values
 * (10 to 14, or 0 to 4 on old releases).
 */
public enum WIFI_AP_STATE {
    WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
}
