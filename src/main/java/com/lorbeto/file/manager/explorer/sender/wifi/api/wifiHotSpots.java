/*
 * Scans for nearby networks and clears saved entries for a network name through the system
 * WifiManager. scanNetworks only starts a scan, and getHotspotsList returns whatever results the
 * system holds at the time it is called, so the two calls are separate steps.
 */
package com.lorbeto.file.manager.explorer.sender.wifi.api;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.lorbeto.file.manager.explorer.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The Wi-Fi networks around the phone, as the receiver looks for a sender's hotspot.
 */
public class wifiHotSpots {

    private final WifiManager mWifiManager;

    public wifiHotSpots(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Asks for a new scan; its results come with WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.
     */
    public void scanNetworks() {
        AppConfig.log("wifi scan started " + mWifiManager.startScan());
    }

    /**
     * The networks the last scan found; empty when there are none.
     */
    public List<ScanResult> getHotspotsList() {
        List<ScanResult> results = mWifiManager.getScanResults();
        // A null list from the system becomes a new empty list, so callers can loop over the
        // result without a null check.
        return results == null ? new ArrayList<ScanResult>() : results;
    }

    /**
     * Forgets every saved network of that name, so that joining it starts afresh.
     */
    public void removeWifiNetwork(String ssid) {
        List<WifiConfiguration> configured = mWifiManager.getConfiguredNetworks();
        // With no saved list, there is nothing to remove and nothing is saved.
        if (configured == null) {
            return;
        }
        // Saved SSIDs normally carry double quotes, so both the quoted and the bare form are
        // matched; for example, AP1 matches a saved SSID of AP1 with or without quotes, and every
        // match is removed.
        String quoted = "\"" + ssid + "\"";
        for (WifiConfiguration config : configured) {
            if (quoted.equals(config.SSID) || ssid.equals(config.SSID)) {
                mWifiManager.removeNetwork(config.networkId);
            }
        }
        // saveConfiguration writes the shortened saved list back once, after all removals.
        mWifiManager.saveConfiguration();
    }
}
