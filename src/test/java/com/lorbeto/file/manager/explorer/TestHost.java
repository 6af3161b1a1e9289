/*
 * Prepares process-wide state that the app reads at start: the media provider, mounted external
 * storage, preferences naming an ARP table file and a hotspot address, and the Wi-Fi shadow's DHCP
 * and connection info. setUp must run before the activities under test are built, since they query
 * this state when they are created. Tests call mediaScanned after they change files, so that open
 * loaders query MediaStoreProvider again.
 */
package com.lorbeto.file.manager.explorer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;

import com.lorbeto.file.manager.explorer.helper.PrefsHelper;
import com.lorbeto.file.manager.explorer.helper.Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;

/**
 * Sets up the host parts that Robolectric lacks, for the start and the tests: registers the
 * MediaStore stand-in, points the hotspot's address and client table at this machine (127.0.0.1
 * and a table that lists only 127.0.0.1), and gives the Wi-Fi shadow the addresses a phone on the
 * hotspot would have, so that the app reaches its own FileServer on loopback only. The external
 * storage is mounted, with the public folders (Download...) inside it as on a phone.
 */
public class TestHost {

    public static void setUp() throws Exception {
        // Registers a new provider under the media authority, which MediaStoreProvider then
        // answers.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File storage = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both the global state and the state for the storage folder are set, so either kind of
        // lookup reports the storage as mounted.
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        // Public folders such as Download then resolve to paths inside the storage folder.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        Context context = RuntimeEnvironment.getApplication();
        File arp = new File(context.getCacheDir(), "arp");
        // The table file holds the header line and one client row; the app is pointed at it
        // through the arp_file preference.
        Util.writeToFile(arp, "IP address       HW type     Flags       HW address            Mask     Device\n"
                + "127.0.0.1        0x1         0x2         02:00:00:00:00:01     *        wlan0\n");
        PrefsHelper.getInstance(context).setStringPrefs("arp_file", arp.getPath());
        PrefsHelper.getInstance(context).setStringPrefs("hotspot_ip", "127.0.0.1");
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Only the DHCP server address is set; all other fields keep their defaults.
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.serverAddress = 0x0100007f;
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
    }

    /**
     * What the device's media scanner does once it has indexed a change: tells the observers of
     * the MediaStore tables (the loaders' cursors) that their rows changed.
     */
    public static void mediaScanned() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The four content Uris cover the images, video, audio and files tables that a loader may
        // observe.
        resolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        resolver.notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
        resolver.notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        resolver.notifyChange(MediaStore.Files.getContentUri("external"), null);
    }
}
