/*
 * Copies values from the shared configuration map into SharedPreferences under stringified integer
 * keys, staging them on one editor until commit().
 */
package com.fentabex.ringemail.ui.laac;

import android.content.SharedPreferences;

import com.fentabex.pushclient.ApplicationContext;
import com.syvino.mobile.util.DataMap;

public class PreferenceHelper {
	private SharedPreferences sp;
	private SharedPreferences.Editor edit;
	private DataMap map;

	public PreferenceHelper(SharedPreferences sp) {
		this.sp = sp;
		edit = sp.edit();
		// Until the "initialized" flag is set, all stored preferences are wiped at once; the
		// configuration map must already be registered, or the put calls throw
		// NullPointerException.
		if (!isInitialized()) {
			edit.clear();
			edit.commit();
		}
		map = (DataMap) ApplicationContext
				.getAttribute("service.configuration.main");
	}

	public void commit() {
		edit.commit();
	}

	public boolean isInitialized() {
		return sp.getBoolean("initialized", false);
	}

	public void putBoolean(int key, boolean defaultValue) {
		edit.putBoolean(String.valueOf(key), map.get(key, defaultValue));
	}

	public void putString(int key, String defaultValue) {
		edit.putString(String.valueOf(key), map.get(key, defaultValue));
	}

	/**
	 * defaultValue is not used: the value is read as an int defaulting to 0 and stored plus adjust
	 * as text, so 4 with adjust 1 becomes "5".
	 */
	public void putString(int key, String defaultValue, int adjust) {
		edit.putString(String.valueOf(key),
				String.valueOf(map.get(key, 0) + adjust));
	}

	public void setInitialized(boolean b) {
		edit.putBoolean("initialized", b);
	}
}
