/*
 * Drives the hotspot by reflection on WifiManager, because the access point methods are hidden
 * from the public API; findMethod looks each one up by name and signature on every call. Each
 * public call catches failures, logs them with TAG and returns a neutral value (false, DISABLED or
 * null) instead of throwing. getClientList is the only asynchronous method: it reads the table on
 * a worker thread and posts the result through a main-looper Handler. connectWithOpenSSID works on
 * the client side, through the public WifiManager API.
 */
package com.lorbeto.file.manager.explorer.sender.wifihotspotutils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.helper.PrefsHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's Wi-Fi hotspot, driven through WifiManager's hidden access point methods, the phones
 * that joined it, read from the hotspot's client table, and joining another phone's open hotspot.
 * Where the device lacks a hidden method, the call logs it and answers as if the hotspot were off.
 */
public class WifiApManager {

    private static final String TAG = "WifiApManager";
    /**
     * Table lines whose hardware address equals this constant are skipped in getClientList.
     */
    private static final String NO_HW_ADDRESS = "00:00:00:00:00:00";

    private final Context context;
    private final WifiManager mWifiManager;

    public WifiApManager(Context context) {
        // The application context keeps the manager and the later preference read from holding on
        // to an Activity.
        this.context = context.getApplicationContext();
        mWifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Turns the hotspot on with the given configuration (null keeps the saved one) or off. Wi-Fi
     * is switched off first, as a phone cannot be a hotspot and a Wi-Fi client at once.
     */
    public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
        // The signature must match exactly (WifiConfiguration, boolean); on a device where it
        // differs, findMethod gives null and the call returns false.
        Method method = findMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
        if (method == null) {
            return false;
        }
        try {
            if (enabled) {
                // This happens only when enabling; turning the hotspot off leaves Wi-Fi as it is.
                mWifiManager.setWifiEnabled(false);
            }
            // The hidden method returns a boxed Boolean; any exception it throws arrives wrapped
            // by invoke and lands in the catch, which returns false.
            return (Boolean) method.invoke(mWifiManager, wifiConfig, enabled);
        } catch (Exception e) {
            AppConfig.log(TAG, "setWifiApEnabled " + e);
            return false;
        }
    }

    /**
     * WIFI_AP_STATE_DISABLED where the state cannot be read.
     */
    public WIFI_AP_STATE getWifiApState() {
        Method method = findMethod("getWifiApState");
        if (method == null) {
            return WIFI_AP_STATE.WIFI_AP_STATE_DISABLED;
        }
        try {
            // The cast assumes the hidden method returns an int; any other return type throws
            // ClassCastException, which the catch below handles.
            int state = (Integer) method.invoke(mWifiManager);
            // From Android 4.0 on the values run from 10 instead of 0.
            if (state >= 10) {
                state = state - 10;
            }
            // Anything outside 0 to 4 after the shift counts as a failure; for example, raw 15
            // becomes 5 and raw 7 stays 7, and both give FAILED.
            if (state < 0 || state >= WIFI_AP_STATE.values().length) {
                return WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
            }
            // Indexes the constants in declaration order; for example, raw 13 becomes 3, which is
            // WIFI_AP_STATE_ENABLED.
            return WIFI_AP_STATE.values()[state];
        } catch (Exception e) {
            AppConfig.log(TAG, "getWifiApState " + e);
            // Read errors report DISABLED rather than FAILED, so callers see them as the hotspot
            // being off.
            return WIFI_AP_STATE.WIFI_AP_STATE_DISABLED;
        }
    }

    public boolean isWifiApEnabled() {
        // ENABLING doesn't count, so this stays false while the hotspot is still coming up.
        return getWifiApState() == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED;
    }

    /**
     * The hotspot's saved configuration; null where it cannot be read.
     */
    public WifiConfiguration getWifiApConfiguration() {
        Method method = findMethod("getWifiApConfiguration");
        if (method == null) {
            return null;
        }
        try {
            return (WifiConfiguration) method.invoke(mWifiManager);
        } catch (Exception e) {
            AppConfig.log(TAG, "getWifiApConfiguration " + e);
            return null;
        }
    }

    /**
     * Reads the hotspot's client table (the "arp_file" setting, /proc/net/arp on a phone) on a
     * background thread and hands the phones in it to the listener on the main thread. A line
     * counts when its hardware address is set; with onlyReachables, when the phone also answers
     * within reachableTimeout milliseconds.
     */
    public void getClientList(final boolean onlyReachables, final int reachableTimeout, final FinishScanListener finishListener) {
        // The path is read once, on the calling thread, before the worker starts, so a later
        // change to the preference doesn't affect a scan already running.
        final String arpFile = PrefsHelper.getInstance(context).getStringPrefs("arp_file", "/proc/net/arp");
        // Each call starts a new thread; isReachable can block for up to reachableTimeout per
        // line, which is why the read must stay off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ClientScanResult> result = new ArrayList<>();
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(arpFile));
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Splits on runs of spaces; in the usual arp layout, column 0 is the IP, 3
                        // the hardware address and 5 the device, and the header line is dropped by
                        // the address check below.
                        String[] splitted = line.trim().split(" +");
                        // Lines that are too short, such as blank ones, can't hold an address
                        // column.
                        if (splitted.length < 4) {
                            continue;
                        }
                        String mac = splitted[3];
                        // The pattern needs exactly 17 characters with a colon at every third
                        // place; the header's column 3, for example, fails it.
                        if (!mac.matches("..:..:..:..:..:..") || NO_HW_ADDRESS.equals(mac)) {
                            continue;
                        }
                        // With a literal IP, getByName does no name lookup; each unreachable phone
                        // costs up to reachableTimeout ms, so three such lines at 300 ms add about
                        // 0.9 s.
                        if (onlyReachables && !InetAddress.getByName(splitted[0]).isReachable(reachableTimeout)) {
                            continue;
                        }
                        // The device column is optional, and a five-column line gets an empty
                        // device name.
                        result.add(new ClientScanResult(splitted[0], mac, splitted.length > 5 ? splitted[5] : ""));
                    }
                } catch (Exception e) {
                    // A read error or an unknown host ends the loop, but the phones already
                    // collected are still delivered.
                    AppConfig.log(TAG, "getClientList " + e);
                } finally {
                    try {
                        if (br != null) {
                            br.close();
                        }
                    } catch (Exception e) {
                        AppConfig.log(TAG, "getClientList close " + e);
                    }
                }
                // The listener is posted even after a failure, so it is called once per scan on
                // the main thread with whatever was collected.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        finishListener.onFinishScan(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Joins the open network of that name, adding it to the saved networks when it is new, and
     * turns Wi-Fi on first when it is off. True when the network was chosen to connect to.
     */
    public boolean connectWithOpenSSID(String ssid) {
        // Wi-Fi must be on for addNetwork and enableNetwork to act; the enable request is not
        // waited on.
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
        WifiConfiguration config = new WifiConfiguration();
        // A plain name must be wrapped in double quotes in WifiConfiguration.SSID; the same quoted
        // form is compared below.
        config.SSID = "\"" + ssid + "\"";
        // KeyMgmt.NONE with no key set makes this an open-network entry.
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int netId = mWifiManager.addNetwork(config);
        // A result of -1 means the add failed; the saved list is then searched for an entry with
        // the same quoted name, and its id is reused.
        if (netId == -1) {
            List<WifiConfiguration> configured = mWifiManager.getConfiguredNetworks();
            if (configured != null) {
                for (WifiConfiguration existing : configured) {
                    if (config.SSID.equals(existing.SSID)) {
                        netId = existing.networkId;
                        break;
                    }
                }
            }
        }
        if (netId == -1) {
            AppConfig.log(TAG, "connectWithOpenSSID could not add " + ssid);
            return false;
        }
        // The current network is dropped before the chosen one is enabled with attemptConnect
        // true, and reconnect then starts a fresh association.
        mWifiManager.disconnect();
        boolean enabled = mWifiManager.enableNetwork(netId, true);
        mWifiManager.reconnect();
        // The result only says whether the network was enabled; the connection itself finishes
        // later, if it succeeds at all.
        return enabled;
    }

    /**
     * getMethod finds only public methods, inherited ones included; a missing method is logged,
     * and the null it returns makes each caller give its fallback.
     */
    private Method findMethod(String name, Class<?>... parameterTypes) {
        try {
            return mWifiManager.getClass().getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            AppConfig.log(TAG, "WifiManager has no " + name);
            return null;
        }
    }
}
