/*
 * Thin wrapper over the private "pref_pms" SharedPreferences: the getters substitute "", 0 or
 * false for missing keys, so callers cannot tell an absent key from a stored default.
 */
package com.drataro.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * PMS 설정값 저장소 ("pref_pms" SharedPreferences)
 */
public class Prefs {

	private static final String PREF_NAME = "pref_pms";

	private SharedPreferences mPref;

	public Prefs(Context context) {
		mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 저장된 문자열 (없으면 "")
	 */
	public String getString(String key) {
		return mPref.getString(key, "");
	}

	public void putString(String key, String value) {
		// commit writes synchronously on the calling thread, so the value is persisted when this
		// returns and a new Prefs instance reads it.
		mPref.edit().putString(key, value).commit();
	}

	/**
	 * 저장된 정수 (없으면 0)
	 */
	public int getInt(String key) {
		return mPref.getInt(key, 0);
	}

	public void putInt(String key, int value) {
		mPref.edit().putInt(key, value).commit();
	}

	/**
	 * 저장된 boolean (없으면 false)
	 */
	public boolean getBoolean(String key) {
		return mPref.getBoolean(key, false);
	}

	public void putBoolean(String key, boolean value) {
		mPref.edit().putBoolean(key, value).commit();
	}
}
