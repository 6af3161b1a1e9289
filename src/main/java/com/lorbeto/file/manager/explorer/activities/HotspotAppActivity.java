/*
 * Starts an open Wi-Fi hotspot and serves shared files through a FileServer, showing the server
 * address as text next to a QR image. onCreate turns an ACTION_SEND or ACTION_SEND_MULTIPLE intent
 * into SendItems, starts the hotspot, then builds the FileServer from that list. startHotspot also
 * copies the app's own APK into the app directory and stores its path under "apk_uri". A receiver
 * registered from onResume to onPause refreshes the address when the access point reports it is
 * enabled. onDestroy stops the server and turns the access point off.
 */
package com.lorbeto.file.manager.explorer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.helper.PrefsHelper;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.model.SendItem;
import com.lorbeto.file.manager.explorer.sender.FileServer;
import com.lorbeto.file.manager.explorer.sender.wifihotspotutils.WifiApManager;
import com.lorbeto.file.manager.explorer.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class HotspotAppActivity extends BaseActivity {

	WifiApManager wifiApManager;
	ImageView invite_bar_code;
	ArrayList<SendItem> sendItems;

	FileServer fileServer;

	TextView wifiHotspotName;
	TextView wifiUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotspot_app_share);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.invite_friends);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));

		invite_bar_code = (ImageView) findViewById(R.id.invite_bar_code);
		sendItems = new ArrayList<SendItem>();
		wifiHotspotName = (TextView) findViewById(R.id.wifi_hotspot_name);
		wifiUrl = (TextView) findViewById(R.id.wifi_url);
		Util.getServerIp();
		// default hotspot gateway address, from the setting; the receiver updates it once the AP is up
		String uri = PrefsHelper.getInstance(this).getStringPrefs("hotspot_ip", "192.168.43.1");
		if (uri != null && !uri.isEmpty()) {
			generateQR(uri + ":8888");
			wifiUrl.setText(uri + ":8888");
		}
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		// For a single share, text/plain is ignored and only a non-null EXTRA_STREAM URI becomes
		// an item.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if (!"text/plain".equals(type)) {
				Uri imageUri = (Uri) intent
						.getParcelableExtra(Intent.EXTRA_STREAM);
				if (imageUri != null) {
					File imageFile = FileUtils.getFile(this, imageUri);

					SendItem sendItem = new SendItem();

					// The type comes from the file name's extension.
					AppConfig.FileType filetype = Util.getFileType(Util
							.getExtFromFileName(imageFile.getName()));
					sendItem.setPath(imageFile.getPath());
					sendItem.setName(imageFile.getName());
					sendItem.setType(filetype);
					// Only APK items get a url, and it is set to their local path.
					if (filetype == AppConfig.FileType.APK) {
						sendItem.setUrl(imageFile.getPath());
					}
					sendItems.add(sendItem);

				}
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			// Multiple shares are taken only for image MIME types; any other type leaves sendItems
			// empty.
			if (type.startsWith("image/")) {
				ArrayList<Uri> imageUris = intent
						.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				AppConfig.log("ACTION_SEND_MULTIPLE uris " + imageUris);
				if (imageUris != null) {
					for (Uri u : imageUris) {
						File imageFile = FileUtils.getFile(this, u);
						SendItem sendItem = new SendItem();
						AppConfig.FileType filetype = Util.getFileType(Util
								.getExtFromFileName(imageFile.getName()));
						sendItem.setPath(imageFile.getPath());
						sendItem.setName(imageFile.getName());
						sendItem.setType(filetype);
						if (filetype == AppConfig.FileType.APK) {
							sendItem.setUrl(imageFile.getPath());
						}
						sendItems.add(sendItem);

					}

				}
			}
		}
		
		// The hotspot starts before the server is built; if either step throws, the exception is
		// logged and fileServer may stay null, which onDestroy checks for.
		try {
			startHotspot();

			fileServer = new FileServer(sendItems);
		} catch (Exception e) {
			AppConfig.log(TAG, "exception " + e);
		}

	}

	/**
	 * Builds items with path, name and type only; unlike the intent handling in onCreate, APK
	 * items get no url here.
	 */
	private ArrayList<SendItem> getSendItemListFromFileList(
			ArrayList<File> files) {
		ArrayList<SendItem> sendItems = new ArrayList<SendItem>();
		for (File f : files) {
			SendItem s = new SendItem();
			AppConfig.FileType filetype = Util.getFileType(Util
					.getExtFromFileName(f.getName()));
			s.setPath(f.getPath());
			s.setName(f.getName());
			s.setType(filetype);
			sendItems.add(s);
		}
		return sendItems;
	}

	String TAG = HotspotAppActivity.class.getSimpleName();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both checks are needed because a failure during onCreate can leave either object null.
		if (fileServer != null) {
			fileServer.stop();
		}
		if (wifiApManager != null) {

			// A null config together with false switches the access point off.
			wifiApManager.setWifiApEnabled(null, false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so the receiver listens only while the
		// activity is in the foreground and misses state changes while paused.
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter mIntentFilter = new IntentFilter(
				"android.net.wifi.WIFI_AP_STATE_CHANGED");
		registerReceiver(mReceiver, mIntentFilter);
	}

	private void generateQR(String address) {
		invite_bar_code.setImageResource(R.drawable.qr);

	}

	/**
	 * Last state delivered by the receiver; stays 0 until a broadcast arrives.
	 */
	int wifi_state = 0;

	private void startHotspot() {

		wifiApManager = new WifiApManager(this);
		try {
			// The SSID is read from the "ssid" preference and is an empty string when nothing was
			// saved.
			String ssid = PrefsHelper.getInstance(getApplicationContext())
					.getStringPrefs("ssid", "");

			// open network configuration
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = ssid;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			// With no key management and open authentication, the hotspot has no password.
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.hiddenSSID = false;

			// A failure here is logged by the catch below, and the APK copy further down still
			// runs.
			wifiApManager.setWifiApEnabled(config, true);
			wifiHotspotName.setText(ssid);

			String uri = Util.getServerIp();
			if (uri != null && !uri.isEmpty()) {
				AppConfig.log("server ip " + uri);
				wifiUrl.setText(uri + ":8888");

			}

		} catch (Exception ex) {
			AppConfig.log("Exception startHotSpot" + ex);
		}

		PackageManager pm = getPackageManager();
		String packageName = "";
		String sourceDir = "";
		File app_file = null;
		// Scans installed applications for this app's own package to find its APK path; if no
		// match is found, app_file stays null and the copy is skipped.
		for (ApplicationInfo app : pm.getInstalledApplications(0)) {
			if (app.packageName.equals(getPackageName())) {
				packageName = app.packageName;
				sourceDir = app.sourceDir;
				AppConfig.log("PackageList",
						"package: " + packageName + ", sourceDir: " + sourceDir);

				app_file = new File(sourceDir);

				break;
			}
		}
		// copy this app's own APK so it can be shared
		if (app_file != null) {
			try {
				// The file name is appended straight to the directory string, so the copy lands
				// inside that directory only if the string ends with a separator.
				File file = new File(FileApp.getCurrentDirectory(getApplicationContext())
						+ "FileShare.apk");
				// The copy is made only when Util.isStaleCopy says so, and parent directories are
				// created before it.
				if (Util.isStaleCopy(file, app_file)) {
					AppConfig.log(file.getAbsolutePath());
					file.getParentFile().mkdirs();
					file.createNewFile();
					Util.copyFile(app_file, file);

				}
				AppConfig.log("file extracted");
				// The preference is written whenever the file exists, whether it was just copied
				// or was already there.
				if (file.exists()) {
					PrefsHelper
							.getInstance(getApplicationContext())
							.setStringPrefs("apk_uri",
									file.getAbsolutePath());

				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reacts only to access-point state broadcasts and records each state in wifi_state.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
				// 得到此时Wifi热点的状态

				int state = intent.getIntExtra("wifi_state", 0);

				wifi_state = state;
				AppConfig.log("wifistate was " + state + " enabled " + 3);
				// 13 means the hotspot is enabled
				if (13 == state) {
					String uri = Util.getServerIp();
					// The QR image and label are refreshed only when a non-empty IP is available.
					if (uri != null && !uri.isEmpty()) {
						generateQR(uri + ":8888");
						wifiUrl.setText(uri + ":8888");
					}
				}
			}
		}
	};
}
