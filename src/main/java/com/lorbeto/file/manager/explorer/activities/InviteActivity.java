/*
 * Offers three ways to pass the installed app or chosen files to another device: a hotspot screen,
 * a direct Bluetooth send of this app's APK, and a share sheet. Launched with both the
 * START_FILE_SENDER and START_FILE_SENDER_FILES extras, it enters web-share mode: it enables an
 * open hotspot named from the stored "ssid" preference and serves the passed SendItems through a
 * FileServer, and the share button then opens FileSelectActivity to add more. Without the
 * START_FILE_SENDER extra it only starts an empty FileServer. The is_file_select flag survives
 * recreation and keeps onDestroy from stopping the server and hotspot while the file picker is
 * open.
 */
package com.lorbeto.file.manager.explorer.activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.helper.PrefsHelper;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.model.SendItem;
import com.lorbeto.file.manager.explorer.sender.FileServer;
import com.lorbeto.file.manager.explorer.sender.wifihotspotutils.WifiApManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InviteActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Used as the log tag when startHostServer fails.
     */
    String TAG = getClass().getSimpleName();
    ImageView invite_bar_code;
    WifiApManager wifiApManager;
    protected String preferredServerUrl;
    protected CharSequence[] listOfServerUris;

    /**
     * Created either by startHostServer or by the web-share branch of onCreate. It stays null if
     * its constructor threw, and every use below checks for null.
     */
    FileServer fileSender;
    /**
     * Chooses what the share button does: false shares the APK through shareApk, true opens the
     * file picker. It becomes true only in the web-share branch of onCreate.
     */
    private boolean web_share = false;
    /**
     * Request code that onActivityResult matches to recognise results from FileSelectActivity.
     */
    public static final int FILE_SELECT = 7676;

    /**
     * Set at the end of every startHotspot call.
     */
    private boolean is_hotspot_started = false;

    /**
     * Bundle key under which onSaveInstanceState stores is_file_select.
     */
    private String IS_FILE_SELECT = "is_file_select";
    /**
     * True from the moment the picker is launched until its result arrives. onDestroy reads it to
     * decide whether to tear down the server and hotspot.
     */
    private boolean is_file_select = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        invite_bar_code = (ImageView) findViewById(R.id.invite_bar_code);

        wifiApManager = new WifiApManager(this);
        // Restores the flag when the activity is recreated while the picker is still showing, so
        // that the new instance's onDestroy also leaves the server and hotspot running.
        if (savedInstanceState != null && savedInstanceState.containsKey(IS_FILE_SELECT))
            is_file_select = savedInstanceState.getBoolean(IS_FILE_SELECT);

        generateQR();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.invite_friends);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        RippleView ripple_hospot = (RippleView) findViewById(R.id.ripple_button_hotspot);
        ripple_hospot.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                startActivity(new Intent(InviteActivity.this, HotspotAppActivity.class));
            }
        });

        RippleView ripple_bluetooth = (RippleView) findViewById(R.id.ripple_button_bluetooth);
        ripple_bluetooth.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                startBluetooth();
            }
        });

        RippleView ripple_share = (RippleView) findViewById(R.id.ripple_share_layout);
        ripple_share.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                // The web_share flag set later in onCreate is read at tap time, so the choice
                // follows the mode the activity finished setting up in.
                if (!web_share)
                    shareApk();
                else {
                    // Set before launching so that if this activity is destroyed while the picker
                    // is in front, onDestroy does not stop the FileServer that the picked files
                    // will be added to.
                    is_file_select = true;
                    Intent in = new Intent(InviteActivity.this, FileSelectActivity.class);
                    startActivityForResult(in, FILE_SELECT);
                }
            }
        });

        TextView desc = (TextView) findViewById(R.id.desc);
        TextView textShare = (TextView) findViewById(R.id.textShare);
        TextView inviteDesc = (TextView) findViewById(R.id.invite_desc);
        inviteDesc.setText(getResources().getString(R.string.qr_invite) + " " + Util.getServerIp() + ":8888");

        // When only START_FILE_SENDER is present, without the files extra, neither branch runs, so
        // no FileServer is created.
        if (getIntent().hasExtra("START_FILE_SENDER")) {
            if (getIntent().hasExtra("START_FILE_SENDER_FILES")) {
                ArrayList<SendItem> sendItems = getIntent().getParcelableArrayListExtra("START_FILE_SENDER_FILES");
                textShare.setText(getResources().getString(R.string.add_more));
                getSupportActionBar().setTitle(R.string.web_share);
                desc.setText(getResources().getString(R.string.web_share_desc));
                try {
                    // The hotspot is enabled before the server is built. If the FileServer
                    // constructor throws, the exception is logged, web_share is still set,
                    // fileSender stays null, and later picked files are dropped by the null check
                    // in onActivityResult.
                    startHotspot();
                    fileSender = new FileServer(sendItems);
                } catch (Exception ex) {
                    AppConfig.log("Exception invite start FileSender " + ex);
                }
                web_share = true;
            }
        } else {
            startHostServer();
        }
    }

    /**
     * Null-safe, so it is harmless when server creation failed or never happened.
     */
    private void stopHostServer() {
        AppConfig.log("stopServer");
        if (fileSender != null) {
            fileSender.stop();
        }
    }

    private void startHostServer()

    {
        AppConfig.log("startServer");
        try {
            // A failure of any kind is only logged, which leaves fileSender null.
            fileSender = new FileServer();
        } catch (Exception io) {
            AppConfig.log(TAG, " exception in startHostServer" + io);
        }
    }

    private void startHotspot() {
        try {
            // The SSID comes from the "ssid" preference, with an empty string as the default.
            String ssid = PrefsHelper.getInstance(getApplicationContext()).getStringPrefs("ssid", "");
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = ssid;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            // KeyMgmt.NONE together with the OPEN auth algorithm makes an open network with no
            // passphrase.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.hiddenSSID = false;
            // The boolean result of setWifiApEnabled is only logged. Any exception is logged and
            // swallowed, so the caller always continues.
            AppConfig.log("hotspot statred " + wifiApManager.setWifiApEnabled(config, true));
        } catch (Exception ex) {
            AppConfig.log("Exception startHotSpot" + ex);
        }
        is_hotspot_started = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppConfig.log("onActivity resutl with request code " + requestCode);
        if (requestCode == FILE_SELECT) {
            // Cleared whatever the result, so a cancelled pick also lets onDestroy clean up again.
            is_file_select = false;
            // resultCode is tested first. When the pick is cancelled, data may be null, and the &&
            // short-circuits before data.hasExtra is called.
            if (resultCode == RESULT_OK && data.hasExtra("data")) {
                ArrayList<SendItem> sendItems = data.getParcelableArrayListExtra("data");
                if (fileSender != null) {
                    // New items are added to the running server instead of starting a new one. The
                    // snackbar asks the receiving side to refresh so it sees them.
                    fileSender.addSendItems(sendItems);
                }
                Snackbar.make(findViewById(R.id.share_layout), R.string.ask_to_refresh, Snackbar.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        AppConfig.log("onSaveInstanceState");
        // Stored before calling super so the flag lands in the same Bundle the framework saves.
        savedInstanceState.putBoolean(IS_FILE_SELECT, is_file_select);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {

    }

    private void generateQR() {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id" + this.getPackageName() + "");
    }

    /**
     * Finds this app's own entry among the installed applications and takes its APK path from
     * sourceDir. It copies the APK into the app's current directory as CacheClean.apk, then opens
     * a share chooser for that copy.
     */
    private void shareApk() {
        PackageManager pm = getPackageManager();
        File app_file = null;
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(getPackageName())) {
                AppConfig.log("PackageList", "package: " + packageInfo.packageName + ", sourceDir: " + packageInfo.sourceDir);
                app_file = new File(packageInfo.sourceDir);
                break;
            }
        }
        // Stays null only if this app's package is not found in the list, in which case nothing
        // happens.
        final File toShareFile = app_file;
        if (toShareFile != null) {
            try {
                // The file name is appended directly to the directory string, so that string must
                // already end in a separator for the copy to land inside the directory.
                final File dst = new File(FileApp.getCurrentDirectory(getApplicationContext()) + "CacheClean.apk");
                // The copy is made only when Util.isStaleCopy reports the existing destination as
                // stale, so repeated shares can reuse the earlier copy.
                if (Util.isStaleCopy(dst, app_file)) {
                    AppConfig.log(dst.getAbsolutePath());
                    // The parent directories are created first because createNewFile throws an
                    // IOException when the parent directory does not exist.
                    dst.getParentFile().mkdirs();
                    dst.createNewFile();
                    Util.copyFile(app_file, dst);
                }
                AppConfig.log("file extracted");
                if (dst.exists()) {
                    // The share intent is sent only from the scan-completed callback, after the
                    // media scanner has processed the copy.
                    MediaScannerConnection.scanFile(this, new String[]{dst.getPath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("application/vnd.android.package-archive");
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "subject");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, "body");
                                    // The stream is the plain file Uri of the copy, not the Uri
                                    // the scanner passed back.
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(dst));
                                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
                                }
                            });

                }
            } catch (IOException e) {
                // An IOException from creating or copying the file is printed and nothing is
                // shared.
                e.printStackTrace();
            }
        }
    }

    /**
     * Extracts the APK the same way as shareApk but as LorbeTo.apk. It then sends it straight to
     * the Bluetooth share activity when one exists, and falls back to a chooser otherwise.
     */
    private void startBluetooth() {
        PackageManager pm = getPackageManager();
        File app_file = null;
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(getPackageName())) {
                AppConfig.log("PackageList", "package: " + packageInfo.packageName + ", sourceDir: " + packageInfo.sourceDir);
                app_file = new File(packageInfo.sourceDir);
                break;
            }
        }
        final File toShareFile = app_file;
        if (toShareFile != null) {
            try {
                final File dst = new File(FileApp.getCurrentDirectory(getApplicationContext()) + "LorbeTo.apk");
                if (Util.isStaleCopy(dst, app_file)) {
                    AppConfig.log(dst.getAbsolutePath());
                    dst.getParentFile().mkdirs();
                    dst.createNewFile();
                    Util.copyFile(app_file, dst);
                }
                AppConfig.log("file extracted");
                if (dst.exists()) {
                    MediaScannerConnection.scanFile(this, new String[]{dst.getPath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    AppConfig.log("scan completed");

                                    // className stays empty unless a Bluetooth handler is found.
                                    // packageName may be left holding the last handler checked,
                                    // but it is only used when className is set.
                                    String packageName = "", className = "";
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_SEND);
                                    // The scanner's own Uri is attached as the stream, and a
                                    // text/plain type is used to query which activities can handle
                                    // the send.
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_STREAM, uri);

                                    // get apps that can handle intent
                                    List<ResolveInfo> appsList = getPackageManager()
                                            .queryIntentActivities(intent, 0);
                                    if (appsList.size() > 0) {
                                        for (ResolveInfo info : appsList) {
                                            packageName = info.activityInfo.packageName;

                                            /* search for Bluetooth and use it */
                                            if (packageName.equals("com.android.bluetooth")) {
                                                className = info.activityInfo.name;
                                                break;
                                            }
                                        }
                                    }
                                    // An empty className means no activity from
                                    // com.android.bluetooth handled the intent, so the user picks
                                    // the target app instead.
                                    if (className.isEmpty()) {
                                        // no Bluetooth share screen: let the user pick the app
                                        startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
                                        return;
                                    }
                                    // Targets the matched Bluetooth activity explicitly so no
                                    // chooser is shown.
                                    intent.setClassName(packageName, className);
                                    startActivity(intent);
                                }
                            });

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        // While the picker is open the server and hotspot are left running for it. Otherwise both
        // are shut down.
        if (!is_file_select) {
            stopHostServer();
            if (wifiApManager != null)
                wifiApManager.setWifiApEnabled(null, false);
        }
        super.onDestroy();
    }
}
