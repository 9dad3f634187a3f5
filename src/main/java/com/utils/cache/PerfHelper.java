/*
 * Reads and writes single values in one private SharedPreferences file, and each setter commits
 * synchronously.
 */
package com.utils.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.ellavel.app.ShareApplication;

/**
 * The app's preferences ("yl"). Missing keys read as "", 0 or false.
 */
public class PerfHelper {
	/** Screen width in px (int), stored by ShareApplication. */
	public static final String phone_w = "phone_w";

	private static SharedPreferences sp() {
		// The preferences are looked up on every call, always through ShareApplication.app, and
		// never held.
		return ShareApplication.app.getSharedPreferences("yl", Context.MODE_PRIVATE);
	}

	public static String getStringData(String key) {
		return sp().getString(key, "");
	}

	/**
	 * Reading a key with a getter of a different type from the one it was stored with throws
	 * ClassCastException.
	 */
	public static int getIntData(String key) {
		return sp().getInt(key, 0);
	}

	public static boolean getBooleanData(String key) {
		return sp().getBoolean(key, false);
	}

	public static void setInfo(String key, String value) {
		// commit writes to disk before it returns, so a read right after sees the value, but it
		// blocks the calling thread.
		sp().edit().putString(key, value).commit();
	}

	public static void setInfo(String key, boolean value) {
		sp().edit().putBoolean(key, value).commit();
	}

	public static void setInfo(String key, int value) {
		sp().edit().putInt(key, value).commit();
	}
}
