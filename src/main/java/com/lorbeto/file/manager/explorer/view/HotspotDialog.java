/*
 * Turns on a Wi-Fi access point as soon as the dialog is constructed, using the SSID saved in
 * preferences with open security. Showing the dialog starts a DashSpinner that advances every 25
 * ms and polls the access point state until it reports enabled, then switches to success. The
 * spinner's SUCCESS callback fades the spinner out and fades in a rippling icon. Cancelling turns
 * the access point off. The constructor must finish first, because show and cancel both use the
 * WifiApManager it creates.
 */
package com.lorbeto.file.manager.explorer.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.abysmel.dashspinner.DashSpinner;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.helper.PrefsHelper;
import com.lorbeto.file.manager.explorer.sender.wifihotspotutils.WIFI_AP_STATE;
import com.lorbeto.file.manager.explorer.sender.wifihotspotutils.WifiApManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class HotspotDialog extends Dialog implements
        DashSpinner.OnDownloadIntimationListener {

    Activity context;
    private ImageView icon;
    private TextView title;
    private TextView msg;
    private DashSpinner mDashSpinner;
    private RippleAnimation iconParent;
    /**
     * Spinner progress from 0 to 1, kept between ticks and never reset, so a second show continues
     * from where the last one stopped.
     */
    float mnProgress = 0.0f;

    WifiApManager wifiApManager;


    /**
     * When the access point becomes enabled, this reads the device's site-local address.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Wifi access point state changed
            if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                // A missing extra defaults to 0, which never matches the enabled state.
                int wifistate = intent.getIntExtra("wifi_state", 0);
                AppConfig.log("wifistate was " + wifistate + " enabled 3");
                // 13 is the enabled access point state
                if (13 == wifistate) {
                    String ipaddress = getIpAddress();
                    if (ipaddress != null && !ipaddress.isEmpty()) {
                    }
                }
            }
        }
    };


    /**
     * Views are bound before startHotspot runs, and startHotspot sets wifiApManager, which show
     * and cancel need to be non-null.
     */
    public HotspotDialog(final Activity context) {
        super(context, R.style.filemanager_FullDialogTheme);

        this.context = context;
        this.setTitle(null);
        this.setCancelable(true);
        this.setOnCancelListener(null);

        RelativeLayout.LayoutParams layoutParamsControl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        LayoutInflater vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = vi.inflate(R.layout.layout_speed_hotspot, null);

        mDashSpinner = ((DashSpinner) view.findViewById(R.id.progress_spinner));
        // Routes the spinner's finished states to onDownloadIntimationDone.
        mDashSpinner.setOnDownloadIntimationListener(this);
        iconParent = (RippleAnimation) view.findViewById(R.id.icon_parent);
        icon = (ImageView) view.findViewById(R.id.image);
        title = (TextView) view.findViewById(R.id.title);
        msg = (TextView) view.findViewById(R.id.msg);
        addContentView(view, layoutParamsControl);

        startHotspot();
    }


    @Override
    public void onDownloadIntimationDone(DashSpinner.DASH_MODE dashMode) {
        // Only SUCCESS moves on to the icon, and any other mode leaves the spinner on screen.
        switch (dashMode) {
            case SUCCESS:
                showNext();
                break;
            default:
                break;
        }

    }


    private void showNext() {
        AppConfig.log("Show Next called");
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(
                context, R.anim.fade_out);
        fadeOutAnimation.setFillAfter(false);
        mDashSpinner.startAnimation(fadeOutAnimation);
        // Setting GONE right after starting the fade means the spinner's final hidden state does
        // not depend on the animation ending.
        mDashSpinner.setVisibility(View.GONE);


        iconParent.startRippleAnimation();
        Animation fadeInAnimation = AnimationUtils.loadAnimation(
                context, R.anim.fade_in);
        fadeInAnimation.setFillAfter(false);
        iconParent.startAnimation(fadeInAnimation);
        iconParent.setVisibility(View.VISIBLE);
    }


    /**
     * With start true, the first tick is scheduled 10 ms later on the main looper.
     */
    private void showProgress(boolean start) {

        final Handler handler = new Handler(context.getMainLooper());
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The handler already runs on the main thread, so runOnUiThread executes this body
                // at once.
                context.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Ticking stops for good once the dialog is dismissed.
                        if (!isShowing()) {
                            return;
                        }
                        // From 0, adding 0.01 per tick gives about 100 ticks at 25 ms each,
                        // roughly 2.5 seconds, before the repost below stops.
                        mnProgress = (float) (mnProgress + 0.01);
                        mDashSpinner.setProgress(mnProgress);
                        if (mnProgress <= 1) {
                            handler.postDelayed(this, 25);
                        }
                        // When the access point is up, this drops the tick just queued and reports
                        // success to the spinner.
                        if (wifiApManager.getWifiApState() == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED) {
                            handler.removeCallbacks(this);
                            mDashSpinner.showSuccess();
                        }
                    }
                });
            }
        };

        if (start) {
            handler.postDelayed(runnable, 10);
        } else {
            handler.removeCallbacks(runnable);
        }


    }


    @Override
    public void show() {
        // The dialog is shown before ticking starts, so isShowing() is true on the first tick.
        super.show();
        showProgress(true);
    }


    @Override
    public void cancel() {
        super.cancel();
        showProgress(false);
        wifiApManager.setWifiApEnabled(null, false);
    }


    private void startHotspot() {
        // setup hotspot name

        wifiApManager = new WifiApManager(context.getApplicationContext());

        // An empty SSID is used when no "ssid" preference is saved.
        String name = PrefsHelper.getInstance(context).getStringPrefs("ssid", "");

        // Create a AccessPoint
        WifiConfiguration config = wifiApManager.getWifiApConfiguration();
        // Reusing the current access point configuration keeps its other settings and overwrites
        // only SSID, key management and hidden flag.
        if (config == null) {
            config = new WifiConfiguration();
        }
        config.SSID = name;

        // With no key management, the network is open and needs no password.
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        config.hiddenSSID = false;
        wifiApManager.setWifiApEnabled(config, true);
    }

    /**
     * Joins the host addresses of every site-local address on every interface with no separator.
     * The result is empty when there are none, and it holds an error message after a
     * SocketException.
     */
    private String getIpAddress() {
        String ip = "";
        try {
            Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
                while (enumInetAddress.hasMoreElements()) {
                    InetAddress inetAddress = enumInetAddress.nextElement();

                    // Site-local addresses are the private IPv4 ranges 10/8, 172.16/12 and
                    // 192.168/16, so loopback is skipped.
                    if (inetAddress.isSiteLocalAddress()) {
                        ip += inetAddress.getHostAddress();
                    }

                }

            }

        } catch (SocketException e) {
            e.printStackTrace();
            ip += "Something Wrong! " + e.toString() + "\n";
        }
        return ip;
    }


}
