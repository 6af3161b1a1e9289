/*
 * Record of one hotspot client as getClientList builds it from a table line: IP, hardware address
 * and device name, the device being empty when the line has no sixth column. Only the IP has a
 * getter.
 */
package com.lorbeto.file.manager.explorer.sender.wifihotspotutils;

/**
 * A phone that has joined the hotspot: one line of the hotspot's client table.
 */
public class ClientScanResult {

    private String ipAddr;
    private String hwAddr;
    private String device;

    public ClientScanResult(String ipAddr, String hwAddr, String device) {
        this.ipAddr = ipAddr;
        this.hwAddr = hwAddr;
        this.device = device;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    @Override
    public String toString() {
        return "ClientScanResult{" + ipAddr + " " + hwAddr + " " + device + "}";
    }
}
