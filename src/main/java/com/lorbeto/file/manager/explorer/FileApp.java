/*
 * Application object that runs before any screen. onCreate stores the app context in a static,
 * sets the JSON cache file and installs LeakCanary. On first run only, it also stores a device
 * name and an avatar id in PrefsHelper. Static getters then serve these to code without a Context,
 * and they return null before onCreate has run.
 */
package com.lorbeto.file.manager.explorer;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.lorbeto.file.manager.explorer.helper.PrefsHelper;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.io.File;
import java.security.SecureRandom;

public class FileApp extends Application {

    public static Context ctx;
    public static boolean is_scrolling = false;
    /**
     * The home timeline's JSON cache, read and written by FileJsonHelper.
     */
    public static File FILE_DATA_FILE;
    private static RefWatcher refWatcher;
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored in a static for code without a Context, and set before anything below uses it.
        ctx = getApplicationContext();
        FILE_DATA_FILE = new File(getFilesDir(), "dashboard.json");
        // LeakCanary.install returns the watcher that other code reaches through getRefWatcher.
        refWatcher = LeakCanary.install(this);
        PrefsHelper prefs = PrefsHelper.getInstance(this);
        // The name this phone shows to others, and its hotspot's SSID, is chosen once.
        if (prefs.getStringPrefs("ssid", "").isEmpty()) {
            // The name is a fixed prefix plus Build.MODEL; getUsername reads it back.
            prefs.setStringPrefs("ssid", "LorbeTo-" + Build.MODEL);
        }
        if (prefs.getStringPrefs("data_avatar_id", "").isEmpty()) {
            // nextInt(50) yields 0 to 49, so the ids run from avatar_0 to avatar_49.
            prefs.setStringPrefs("data_avatar_id", "avatar_" + random.nextInt(50));
        }
    }

    public static Context getAppContext() {
        return ctx;
    }

    public static RefWatcher getRefWatcher() {
        return refWatcher;
    }

    public static String getUsername() {
        // An empty string if onCreate has not stored the name.
        return PrefsHelper.getInstance(ctx).getStringPrefs("ssid", "");
    }

    /**
     * The app's folder on external storage, ending in a separator; received files go below it.
     */
    public static String getCurrentDirectory(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), "LorbeTo");
        // mkdirs returns false when the folder exists, so the result is ignored.
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Draws each character uniformly from the 62 letters and digits; a length of 0 gives
            // an empty string.
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
