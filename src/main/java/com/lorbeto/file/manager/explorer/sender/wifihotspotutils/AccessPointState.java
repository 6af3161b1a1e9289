/*
 * Classifies a scanned network's security by searching its capabilities text for known key-mode
 * names.
 */
package com.lorbeto.file.manager.explorer.sender.wifihotspotutils;

import android.net.wifi.ScanResult;

/**
 * Reads the security of a Wi-Fi network that a scan found.
 */
public class AccessPointState {

    private static final String OPEN = "Open";
    private static final String WEP = "WEP";
    private static final String PSK = "PSK";
    private static final String EAP = "EAP";

    /**
     * "Open" for a network that asks no key, else "WEP", "PSK" or "EAP" as its capabilities name.
     */
    public static String getScanResultSecurity(ScanResult scanResult) {
        final String cap = scanResult.capabilities == null ? "" : scanResult.capabilities;
        final String[] securityModes = {WEP, PSK, EAP};
        // The loop runs backwards, so EAP is checked before PSK and PSK before WEP; for example,
        // [WPA2-PSK-CCMP][ESS] gives PSK, text holding both EAP and PSK gives EAP, and null
        // capabilities count as empty and give Open.
        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (cap.contains(securityModes[i])) {
                return securityModes[i];
            }
        }
        return OPEN;
    }
}
