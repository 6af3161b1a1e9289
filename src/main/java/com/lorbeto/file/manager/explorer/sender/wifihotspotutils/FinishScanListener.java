/*
 * Callback for WifiApManager.getClientList; the list is empty when the table can't be read or
 * holds no qualifying line.
 */
package com.lorbeto.file.manager.explorer.sender.wifihotspotutils;

import java.util.ArrayList;

/**
 * Hears, on the main thread, the phones found in the hotspot's client table.
 */
public interface FinishScanListener {

    void onFinishScan(ArrayList<ClientScanResult> clients);
}
