/*
 * Static helpers that keep no state. log writes to logcat only while DEBUG is true, and FileType
 * converts between its constants and the int codes stored elsewhere.
 */
package com.lorbeto.file.manager.explorer;

import android.util.Log;

/**
 * App-wide switches, logging and the enums shared by the file manager and the sharing screens.
 */
public class AppConfig {

    /**
     * A compile-time constant false, so log never writes anything.
     */
    public static final boolean DEBUG = false;

    private static final String TAG = "LorbeTo";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    /**
     * The int value is what intents, loaders, headers and the JSON cache carry; fromInt maps it back.
     */
    public enum FileType {
        IMAGE, VIDEO, AUDIO, APK, DOC, ZIP, CONTACT, FILE, FOLDER, NONE, DOWNLOAD, OTHER;

        public int getValue() {
            // The code is the declaration position, so IMAGE is 0 and DOC is 4. Reordering or
            // inserting constants therefore changes the meaning of stored codes.
            return ordinal();
        }

        /**
         * Returns null for a value that names no type.
         */
        public static FileType fromInt(int value) {
            // 4 gives DOC, while -1 or 12 give null.
            return value >= 0 && value < values().length ? values()[value] : null;
        }
    }

    public enum ShareChatItemType {
        MESSAGE, FILE, CONNECT, DISCONNECT, HOTSPOT_START
    }

    public enum ShareType {
        INVITE, SHARE_PC, INVITE_SEND_RECEIVE
    }
}
