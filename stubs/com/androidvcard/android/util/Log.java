/*
 * Small replacement for the androidvcard library's Log: hands on to android.util.Log.
 */
package com.androidvcard.android.util;

public class Log {

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }
}
