/*
 * Checks the invite paths against the running server and against the intents the invite screens
 * start. setUp reads the app's own installed APK from its sourceDir, and every download or shared
 * stream is compared byte for byte with it. Browser fetches from the server, Ui.tap clicks the
 * ripple buttons, and started intents are taken from the activity shadows. Each test holds its
 * controllers in try-with-resources, so they are closed when their blocks end.
 */
package com.lorbeto.file.manager.explorer.webshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.MediaScannerShadow;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.TestHost;
import com.lorbeto.file.manager.explorer.Ui;
import com.lorbeto.file.manager.explorer.activities.HotspotAppActivity;
import com.lorbeto.file.manager.explorer.activities.InviteActivity;
import com.lorbeto.file.manager.explorer.activities.SendReceiveActivity;
import com.lorbeto.file.manager.explorer.activities.StartFileManagerActivity;
import com.lorbeto.file.manager.explorer.helper.PrefsHelper;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.view.HotspotDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Invites: the app's own APK at /lorbeto, sent as a copy by the share button and by Bluetooth,
 * and the hotspot page, which also takes files shared from other apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerShadow.class)
public class InviteTest {

    /**
     * Content type expected on the /lorbeto download and on every ACTION_SEND of the APK.
     */
    static final String APK = "application/vnd.android.package-archive";
    byte[] apk;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        // Re-read before each test from the installed application's sourceDir.
        apk = Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir).toPath());
    }

    @Test
    public void hubInviteServesTheApkAndSendsCopies() throws Exception {
        try (ActivityController<StartFileManagerActivity> home = Robolectric.buildActivity(StartFileManagerActivity.class).setup()) {
            try (ActivityController<SendReceiveActivity> hub = Robolectric.buildActivity(SendReceiveActivity.class,
                    Ui.drawer(home.get(), R.id.fast_share)).setup()) {
                hub.get().findViewById(R.id.button_invite).performClick();
                try (ActivityController<InviteActivity> invite = Robolectric.buildActivity(InviteActivity.class,
                        shadowOf(hub.get()).getNextStartedActivity()).setup()) {
                    TextView address = (TextView) invite.get().findViewById(R.id.invite_desc);
                    assertEquals(invite.get().getString(R.string.qr_invite) + " 127.0.0.1:8888", address.getText().toString());
                    // After a full leave-and-return cycle, /lorbeto must still give the whole APK
                    // with its package-archive type.
                    invite.pause().stop().restart().resume();
                    Browser download = Browser.get("/lorbeto");
                    assertEquals(APK, download.type);
                    assertArrayEquals(apk, download.body);

                    // An empty file of the copy's name exists first; the shared stream must still
                    // match the APK byte for byte.
                    Util.writeToFile(new File(FileApp.getCurrentDirectory(invite.get()) + "CacheClean.apk"), "");
                    Ui.tap((RippleView) invite.get().findViewById(R.id.ripple_share_layout));
                    // The share button starts a chooser whose wrapped intent is an ACTION_SEND of
                    // the APK type.
                    Intent chooser = shadowOf(invite.get()).getNextStartedActivity();
                    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                    assertEquals(Intent.ACTION_SEND, send.getAction());
                    assertEquals(APK, send.getType());
                    assertArrayEquals(apk, read(send));

                    Ui.tap((RippleView) invite.get().findViewById(R.id.ripple_button_bluetooth));
                    // With no Bluetooth activity found, the button starts a chooser.
                    assertEquals(Intent.ACTION_CHOOSER, shadowOf(invite.get()).getNextStartedActivity().getAction());
                    Intent bluetoothSend = new Intent(Intent.ACTION_SEND).setType("text/plain");
                    ResolveInfo bluetooth = new ResolveInfo();
                    bluetooth.activityInfo = new ActivityInfo();
                    bluetooth.activityInfo.packageName = "com.android.bluetooth";
                    bluetooth.activityInfo.name = "com.android.bluetooth.opp.BluetoothOppLauncherActivity";
                    // Registering the Bluetooth launcher for a text/plain ACTION_SEND makes the
                    // second tap send straight to that component.
                    shadowOf(invite.get().getPackageManager()).addResolveInfoForIntent(bluetoothSend, bluetooth);
                    Ui.tap((RippleView) invite.get().findViewById(R.id.ripple_button_bluetooth));
                    send = shadowOf(invite.get()).getNextStartedActivity();
                    assertEquals(Intent.ACTION_SEND, send.getAction());
                    assertEquals(bluetooth.activityInfo.name, send.getComponent().getClassName());
                    assertArrayEquals(apk, read(send));
                }
            }
        }
    }

    @Test
    public void hotspotPageIsServedAndInviteStillServesOnReturn() throws Exception {
        try (ActivityController<InviteActivity> invite = Robolectric.buildActivity(InviteActivity.class).setup()) {
            Ui.tap((RippleView) invite.get().findViewById(R.id.ripple_button_hotspot));
            Intent next = shadowOf(invite.get()).getNextStartedActivity();
            // The hotspot button starts the hotspot page.
            assertEquals(HotspotAppActivity.class.getName(), next.getComponent().getClassName());
            invite.pause();
            File copy = new File(FileApp.getCurrentDirectory(invite.get()) + "FileShare.apk");
            // An empty FileShare.apk is placed before the hotspot page opens; it must hold the
            // full APK afterwards.
            Util.writeToFile(copy, "");
            try (ActivityController<HotspotAppActivity> hotspot = Robolectric.buildActivity(HotspotAppActivity.class, next).setup()) {
                invite.stop();
                // The page stores a generated SSID under "ssid" with the app's name prefix and
                // shows that same name.
                String ssid = PrefsHelper.getInstance(hotspot.get()).getStringPrefs("ssid", "");
                assertTrue(ssid.startsWith("LorbeTo-"));
                assertEquals(ssid, ((TextView) hotspot.get().findViewById(R.id.wifi_hotspot_name)).getText().toString());
                assertEquals("127.0.0.1:8888", ((TextView) hotspot.get().findViewById(R.id.wifi_url)).getText().toString());
                assertArrayEquals(apk, Browser.get("/lorbeto").body);
                assertArrayEquals(apk, Files.readAllBytes(copy.toPath()));
                hotspot.pause();
                // After the hotspot page pauses and invite comes back, /lorbeto must still serve
                // the APK.
                invite.restart().resume();
            }
            assertArrayEquals(apk, Browser.get("/lorbeto").body);
        }
    }

    /** The hotspot dialog (no screen opens it today) shows no success while the hotspot is off. */
    @Test
    public void hotspotDialogShowsNoSuccessWhileTheHotspotIsOff() throws Exception {
        try (ActivityController<InviteActivity> invite = Robolectric.buildActivity(InviteActivity.class).setup()) {
            HotspotDialog dialog = new HotspotDialog(invite.get());
            dialog.show();
            // Three seconds of main-looper time pass with the hotspot off, and the spinner must
            // still be showing.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.progress_spinner).getVisibility());
            dialog.cancel();
        }
    }

    /** Another app's share of several images lands on the hotspot page, beside the APK. */
    @Test
    public void sharedImagesAreServedByTheHotspotPage() throws Exception {
        ArrayList<Uri> images = new ArrayList<>();
        for (String name : new String[]{"beach.png", "sun set.png"}) {
            // Each file's content is its own name, so a download proves which file was served; one
            // name holds a space.
            images.add(Uri.fromFile(Ui.file(name, name)));
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, images)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity must find a handler in the app for a multi-image share; its component is
        // set on the intent given to the hotspot page.
        Intent resolved = new Intent(share).setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(share, 0).activityInfo.getComponentName());
        try (ActivityController<HotspotAppActivity> hotspot = Robolectric.buildActivity(HotspotAppActivity.class, resolved).setup()) {
            String page = Browser.get("/").text();
            // The root page lists both shared files.
            assertTrue(page.contains("<h3> Files 2</h3>"));
            // Links are read in page order, which must follow the share order.
            java.util.regex.Matcher link = java.util.regex.Pattern.compile("<a href=\"([^\"]+)\">").matcher(page);
            for (String name : new String[]{"beach.png", "sun set.png"}) {
                assertTrue(link.find());
                // The space in a link is escaped as %20 before the GET.
                Browser download = Browser.get("/" + link.group(1).replace(" ", "%20"));
                assertEquals("image/png", download.type);
                assertEquals(name, download.text());
            }
            // The shared files do not replace the APK download.
            assertArrayEquals(apk, Browser.get("/lorbeto").body);
        }
    }

    /**
     * Reads the file at the path of the stream Uri, so the Uri must name a file on disk.
     */
    private static byte[] read(Intent send) throws Exception {
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        return Files.readAllBytes(new File(stream.getPath()).toPath());
    }
}
