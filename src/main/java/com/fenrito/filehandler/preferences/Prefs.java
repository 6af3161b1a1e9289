/*
 * Singleton wrapper over SharedPreferences in which each key name also serves as the suffix of its
 * preferences file. All reads and writes go through one static Context.
 */
package com.fenrito.filehandler.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class Prefs {

    private static Context context;

    private static Prefs instance;

    public static Prefs getInstance(Context context) {
        // The stored context is replaced on every call, so all later reads and writes use
        // whichever context was passed last, even through an instance obtained earlier.
        Prefs.context = context;
        if (instance == null) {
            instance = new Prefs();
        }
        return instance;
    }

    // every key is stored in its own preferences file
    private static SharedPreferences getPrefs(String prefsName) {
        // For the key volume, the file name is the package name followed by volume, and the value
        // is stored under volume inside that file.
        return context.getSharedPreferences(context.getPackageName() + prefsName, Context.MODE_MULTI_PROCESS);
    }

    public int getInt(String prefsName, int defaultValue) {
        return getPrefs(prefsName).getInt(prefsName, defaultValue);
    }

    public Set<String> getStringSet(String prefsName) {
        // A missing key yields a new empty HashSet rather than null.
        Set<String> defaultValue = new HashSet<>();
        return getPrefs(prefsName).getStringSet(prefsName, defaultValue);
    }

    public void putStringSet(String prefsName, Set<String> value) {
        SharedPreferences.Editor prefsEditor = getPrefs(prefsName).edit();
        // clear only empties this key's own file, which holds nothing else. With a null set, the
        // cleared editor is neither applied nor committed, so the stored set stays as it was.
        prefsEditor.clear();
        if (value != null) {
            prefsEditor.putStringSet(prefsName, value);
            prefsEditor.apply();
            prefsEditor.commit();
        }
    }

    /**
     * defaultValue is unboxed for the call, so passing null throws NullPointerException; the same
     * holds for the value passed to putBoolean.
     */
    public boolean getBoolean(String prefsName, Boolean defaultValue) {
        return getPrefs(prefsName).getBoolean(prefsName, defaultValue);
    }

    public void putInt(String prefsName, int value) {
        SharedPreferences.Editor prefsEditor = getPrefs(prefsName).edit();
        prefsEditor.clear();
        prefsEditor.putInt(prefsName, value);
        prefsEditor.apply();
        prefsEditor.commit();
    }

    public void putBoolean(String prefsName, Boolean value) {
        SharedPreferences.Editor prefsEditor = getPrefs(prefsName).edit();
        prefsEditor.clear();
        prefsEditor.putBoolean(prefsName, value);
        prefsEditor.apply();
        prefsEditor.commit();
    }
}
