/*
 * Waits to be found by a sender. On creation it starts a FileServer, turns off this device's
 * hotspot, and scans Wi-Fi for open networks whose SSID starts with "LorbeTo-", showing each as a
 * tappable tile. Tapping a tile joins that network, and five seconds later the activity checks
 * whether it is connected to a different DHCP server; if not, the tile moves back and a failure
 * toast appears. A User event delivered over EventBus ends the wait: the server is stopped,
 * ShareChatConnectActivity opens with that user, and this activity finishes. EventBus registration
 * follows onStart and onStop, and the scan receiver follows onResume and onPause.
 */
package com.lorbeto.file.manager.explorer.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.model.SendItem;
import com.lorbeto.file.manager.explorer.model.User;
import com.lorbeto.file.manager.explorer.sender.FileServer;
import com.lorbeto.file.manager.explorer.sender.wifi.api.WifiStatus;
import com.lorbeto.file.manager.explorer.sender.wifi.api.wifiHotSpots;
import com.lorbeto.file.manager.explorer.sender.wifihotspotutils.AccessPointState;
import com.lorbeto.file.manager.explorer.sender.wifihotspotutils.WifiApManager;
import com.lorbeto.file.manager.explorer.view.CustomTextView;
import com.lorbeto.file.manager.explorer.view.DottedProgressBar;
import com.lorbeto.file.manager.explorer.view.InnerRippleAnimation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReceiveWaitActivity extends BaseActivity {
    /**
     * SSIDs that already have a tile, so that repeated scans never add the same device twice.
     */
    ArrayList<String> devices = new ArrayList<>();
    FileServer fileSender;
    ArrayList<SendItem> sendItems = new ArrayList<>();
    ArrayList<User> users = new ArrayList<>();
    @BindView(R.id.image)
    ImageView icon;
    @BindView(R.id.button_invite)
    Button buttonInvite;

    @BindView(R.id.parent)
    RelativeLayout parent;
    @BindView(R.id.ip_text)
    CustomTextView ipText;
    @BindView(R.id.icon_parent)
    InnerRippleAnimation iconParent;
    @BindView(R.id.progress)
    DottedProgressBar progress;
    @BindView(R.id.invite_to_connect)
    CustomTextView inviteToConnect;
    @BindView(R.id.tap_send)
    CustomTextView tapSend;
    @BindView(R.id.send_apk)
    CustomTextView sendApk;


    String TAG = getClass().getSimpleName();
    WifiApManager wifiApManager;
    /**
     * is_receive is set in onCreate and, together with isServerFound, gates the handling of scan
     * broadcasts.
     */
    private boolean is_send = false, is_receive = false;
    WifiManager wifiManager;

    int wifi_state = 0;
    wifiHotSpots hotutil;
    WifiStatus wifiStatus;
    /**
     * Becomes true at the first matching SSID and then stays true, after which the scan receiver
     * stops calling getWifi.
     */
    private boolean isServerFound = false;

    /**
     * The handler and runnable are kept as fields so onConnectServer can cancel a pending
     * connection check. Each tap replaces them, so only the latest tap's check can be cancelled.
     */
    Handler connectionHandler;
    Runnable connectionRunnable;

    private static int result_lavel = 0;

    @Override
    public void onBackPressed() {
        // Stops the server before leaving so it does not outlive the activity.
        stopHostServer();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_wait);
        // Views must be bound before the ripple and text calls below use them.
        ButterKnife.bind(this);
        startHostServer();
        wifiApManager = new WifiApManager(this);
        wifiManager = (WifiManager) FileApp.ctx.getSystemService(WIFI_SERVICE);
        iconParent.startRippleAnimation();
        // The prefixes number the three instructions shown to the user.
        inviteToConnect.setText("1 : "+getString(R.string.invite_to_connect));
        tapSend.setText("2 : "+getString(R.string.tap_send));
        sendApk.setText("3 : "+getString(R.string.send_apk));
        hotutil = new wifiHotSpots(this
                .getApplicationContext());
        wifiStatus = new WifiStatus(this.getApplicationContext());

        is_receive = true;
        // Runs the first scan pass immediately. Later matches arrive through mScanReceiver.
        joinReceiver(wifiStatus, hotutil);
        AppConfig.log("joinReceiver called");
        buttonInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ReceiveWaitActivity.this, InviteActivity.class));
            }
        });
        ImageView close = (ImageView) findViewById(R.id.close);
        close.setClickable(true);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopHostServer();
                finish();
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void addDevice(final String ssid) {
        AppConfig.log("devices "+devices);
        if (!devices.contains(ssid)) {
            devices.add(ssid);
            hotutil.removeWifiNetwork(ssid);
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The tile is inflated without a parent, so the layout params are supplied when it is
            // added at the end.
            final RelativeLayout new_device = (RelativeLayout) vi.inflate(R.layout.new_device, null);
            new_device.setId(R.id.new_device);
            TextView user_name = (TextView) new_device.findViewById(R.id.user_name);
            user_name.setText(ssid);
            // A new tile sits at the top left with margins of 10 on the left, right and top.
            final android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
                    android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.leftMargin = 10;
            params.rightMargin = 10;
            params.topMargin = 10;
            new_device.setClickable(true);
            new_device.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On tap the tile moves to the top centre while the connection is attempted.
                    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.leftMargin = 10;
                    params.rightMargin = 10;
                    params.topMargin = 10;
                    parent.updateViewLayout(new_device,params);
                    progress.setVisibility(View.VISIBLE);
                    progress.startProgress();
                    // Captured before connecting, so the delayed check can tell a newly joined
                    // network from the one the device was on before.
                    final String lastServerIp = Util.getServerIp();
                    AppConfig.log("Before connection Done lastServer Ip "+lastServerIp);
                    // The result is only logged. Success or failure is decided by the delayed
                    // check.
                    final boolean connectionDone = wifiApManager.connectWithOpenSSID(ssid);
                    AppConfig.log("connection Done "+connectionDone);

                    connectionHandler = new Handler();
                    connectionRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Skips the view updates once the activity is finishing, for example
                            // after onConnectServer has already moved on.
                            if (isFinishing()) {
                                return;
                            }
                            AppConfig.log("connection Done "+connectionDone);
                            // Converts the integer DHCP server address into dotted text so it can
                            // be compared with lastServerIp.
                            String ServerIp = Formatter.formatIpAddress(wifiManager.getDhcpInfo().serverAddress);
                            if (Util.isConnected(ReceiveWaitActivity.this) && !lastServerIp.equals(ServerIp))
                            {
                                // The runnable is posted only once, so success leaves the progress
                                // bar running until a User event arrives.
                                connectionHandler.removeCallbacks(this);
                            }
                            else {
                                AppConfig.log("is connected "+Util.isConnected(ReceiveWaitActivity.this));
                                AppConfig.log("ReceiveActivity server ip "+Util.getServerIp());
                                // On failure the progress bar hides, the tile returns to the top
                                // left and a toast reports the failure.
                                progress.stopProgress();
                                progress.setVisibility(View.GONE);
                                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                params.leftMargin = 10;
                                params.rightMargin = 10;
                                params.topMargin = 10;
                                parent.updateViewLayout(new_device,params);
                                Toast.makeText(ReceiveWaitActivity.this,R.string.connection_failed,Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    };

                    // The check runs once, 5 * 1000 = 5000 ms after the tap.
                    connectionHandler.postDelayed(connectionRunnable, 5*1000);
                }
            });
            // The tile is added with the params built above, not the ones built in its click
            // handler.
            parent.addView(new_device, params);

        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectServer(User user) {
        progress.stopProgress();
        progress.setVisibility(View.GONE);
        // Cancels the pending five-second check so a failure toast cannot appear after a
        // successful connection.
        if (connectionHandler != null && connectionRunnable != null){
            connectionHandler.removeCallbacks(connectionRunnable);
        }
        AppConfig.log("Server user received "+user);
        // The local server is stopped before moving on to the chat screen.
        stopHostServer();
        Intent intent = new Intent(ReceiveWaitActivity.this, ShareChatConnectActivity.class);
        intent.putExtra("data", user);
        startActivity(intent);
        // Unregisters immediately so no further events reach this finishing instance.
        EventBus.getDefault().unregister(this);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppConfig.log("ReceiveWait Activity started");
        // Registering in onStart pairs with the unregister in onStop, so events are received only
        // while the activity is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Null-safe, because fileSender stays null when creation failed.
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

    public void joinReceiver(WifiStatus wifiStatus, wifiHotSpots hotutil) {
        // This device's own hotspot is switched off before scanning for other devices' networks.
        if (wifiApManager.isWifiApEnabled()) {
            wifiApManager.setWifiApEnabled(null, false);
        }
        // When checkWifi(0) is true, it scans and reads the list at once. Otherwise it calls
        // checkWifi(1) and leaves discovery to the scan-result broadcasts.
        if (wifiStatus.checkWifi(0)) {
            AppConfig.log("wifi was on");
            hotutil.scanNetworks();
            List<ScanResult> list = hotutil.getHotspotsList();
            AppConfig.log("wifi scan result was " + list);
            for (ScanResult res : list) {
                AppConfig.log("wifi found with  ssid " + res.SSID + " key " + res.capabilities + " security "+AccessPointState.getScanResultSecurity(res));
                // A network matches only when it is reported as Open and its SSID starts with
                // "LorbeTo-". For example, an open "LorbeTo-1234" is added, while a secured
                // network with the same prefix is skipped.
                if (AccessPointState.getScanResultSecurity(res).equals("Open") && res.SSID.startsWith("LorbeTo-")) {
                    AppConfig.log("open wifi found " + res.SSID);
                    addDevice(res.SSID);
                    if (!isServerFound)
                        isServerFound = true;
                }

            }

        } else {
            wifiStatus.checkWifi(1);
        }
    }

    /**
     * Applies the same match rule as joinReceiver to the latest scan list. A null list is
     * tolerated.
     */
    private void doGetWifi() {
        final List<ScanResult> list = hotutil.getHotspotsList();
        if (list != null) {
            for (ScanResult res : list) {

                if (AccessPointState.getScanResultSecurity(res).equals("Open") && res.SSID.startsWith("LorbeTo-")) {
                    addDevice(res.SSID);
                    if (!isServerFound)
                        isServerFound = true;
                }

            }

        }

    }



    private void getWifi() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            doGetWifi();
        } else {

            doGetWifi();
        }

    }


    /**
     * Handles only scan-result broadcasts, and only while receiving and before any matching
     * network has been found.
     */
    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                if (is_receive && !isServerFound)
                    getWifi();
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering in onPause balances the registration in onResume, so the receiver is live
        // only while the activity is in the foreground.
        unregisterReceiver(mScanReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(mScanReceiver, filter);

    }

    /**
     * Returns the part before "@" in the first account of type com.google; for example,
     * "name@host" gives "name". It returns null when there are no such accounts or the name has no
     * "@".
     */
    public String getUsername() {

        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccountsByType("com.google");
        List<String> possibleEmails = new LinkedList<String>();

        for (Account account : accounts) {
            possibleEmails.add(account.name);
        }

        if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
            String email = possibleEmails.get(0);
            String[] parts = email.split("@");
            if (parts.length > 1)
                return parts[0];
        }
        return null;
    }


}
