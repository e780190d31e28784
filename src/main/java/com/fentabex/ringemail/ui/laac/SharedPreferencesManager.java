package com.fentabex.ringemail.ui.laac;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's one preferences file, the one the preference screens write; it is
 * opened by the first construction.
 */
public class SharedPreferencesManager {

	public static final String spName = "com.fentabex.wl_preferences";

	private static SharedPreferences preferences;

	private static final SharedPreferences.OnSharedPreferenceChangeListener MONITOR = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			Tracer.d("SharedPreferencesManager: " + key + " changed");
		}
	};

	public SharedPreferencesManager(Context context, String name, int mode) {
		preferences = context.getSharedPreferences(name, mode);
	}

	public static void startMonitor() {
		preferences.registerOnSharedPreferenceChangeListener(MONITOR);
	}

	public static String getString(String key, String def) {
		return preferences.getString(key, def);
	}

	public static void putString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public static boolean getBoolean(String key, boolean def) {
		return preferences.getBoolean(key, def);
	}

	public static void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public static int getInt(String key, int def) {
		return preferences.getInt(key, def);
	}

	public static void putInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public static long getLong(String key, long def) {
		return preferences.getLong(key, def);
	}

	public static void putLong(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}

	/**
	 * A string value (as list preferences store them) read as an int.
	 */
	public static int getStringToInt(String key, int def) {
		return com.syvino.mobile.lang.System2.parseInt(preferences.getString(key, null), def);
	}
}
