/*
 * Stores each preference key in its own private SharedPreferences file, named "mb" plus the key,
 * which holds only that key. Every setter clears that file, writes the single value, then commits
 * synchronously and also applies. Access goes through a lazily created singleton; the Context
 * argument is unused and FileApp.ctx supplies the storage instead.
 */
package com.lorbeto.file.manager.explorer.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.lorbeto.file.manager.explorer.FileApp;

public class PrefsHelper {

	private static PrefsHelper instance = null;

	private PrefsHelper() {
	}

	/**
	 * synchronized so that concurrent first calls create one instance.
	 */
	public static synchronized PrefsHelper getInstance(Context context) {
		if (instance == null) {
			instance = new PrefsHelper();
		}
		return instance;
	}

	@SuppressLint("InlinedApi")
	private SharedPreferences getSP(String pref) {
		return FileApp.ctx.getSharedPreferences("mb" + pref,
				Context.MODE_PRIVATE);
	}

	/**
	 * A key stored with a different type makes the getter throw ClassCastException, e.g.
	 * setIntPrefs("x", 1) then getBooleanPrefs("x", false).
	 */
	public boolean getBooleanPrefs(String prefs, Boolean def) {
		return instance.getSP(prefs).getBoolean(prefs, def);
	}

	public void setBooleanPrefs(String prefs, Boolean val) {
		SharedPreferences.Editor ed = instance.getSP(prefs).edit();
		// Clearing removes no other setting, because the file name comes from the key and this
		// class writes only that key into it.
		ed.clear();
		ed.putBoolean(prefs, val);
		ed.commit();
		ed.apply();
	}

	public int getIntPrefs(String prefs, int def) {
		return instance.getSP(prefs).getInt(prefs, def);
	}

	public void setIntPrefs(String prefs, int val) {
		SharedPreferences.Editor ed = instance.getSP(prefs).edit();
		ed.clear();
		ed.putInt(prefs, val);
		ed.commit();
		ed.apply();
	}

	public long getLongPrefs(String prefs, long def) {
		return instance.getSP(prefs).getLong(prefs, def);
	}

	public void setLongPrefs(String prefs, long val) {
		SharedPreferences.Editor ed = instance.getSP(prefs).edit();
		ed.clear();
		ed.putLong(prefs, val);
		ed.commit();
		ed.apply();
	}

	public float getFloatPrefs(String prefs, float def) {
		return instance.getSP(prefs).getFloat(prefs, def);
	}

	public void setFloatPrefs(String prefs, float val) {
		SharedPreferences.Editor ed = instance.getSP(prefs).edit();
		ed.clear();
		ed.putFloat(prefs, val);
		ed.commit();
		ed.apply();
	}

	public String getStringPrefs(String prefs, String def) {
		return instance.getSP(prefs).getString(prefs, def);
	}

	public void setStringPrefs(String prefs, String val) {
		SharedPreferences.Editor ed = instance.getSP(prefs).edit();
		ed.clear();
		ed.putString(prefs, val);
		ed.commit();
		ed.apply();
	}
}
