/*
 * Gates Android logging behind one global switch; both methods write at error level, the
 * one-argument form under the fixed tag AppConfig.
 */
package com.fenrito.filehandler.logging;

import android.util.Log;

public class AppLog {

    public static volatile boolean enabled = true;

    public static void log(String message) {
        if (enabled) {
            Log.e("AppConfig", message);
        }
    }

    public static void log(String tag, String message) {
        if (enabled) {
            Log.e(tag, message);
        }
    }
}
