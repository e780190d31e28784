/*
 * Shows general settings: a notification-gesture list, a heartbeat interval and a sync-delete
 * checkbox, kept in the shared preferences store named in SharedPreferencesManager. onCreate names
 * the store and builds the hierarchy. onResume then refreshes the heartbeat summary from the store
 * each time the screen comes forward. onPreferenceChange relabels the gesture summary, sends the
 * checkbox and a range-checked heartbeat to ServiceSettingManager, and submits only when nothing
 * has failed.
 */
package com.fentabex.ringemail.ui.desktop;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Toast;

import com.fentabex.ringemail.ui.laac.PreferenceGenerator;
import com.fentabex.ringemail.ui.laac.ServiceSettingManager;
import com.fentabex.ringemail.ui.laac.SharedPreferencesManager;
import com.fentabex.wl.R;

@SuppressWarnings("deprecation")
public class DesktopPreference_general extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private ListPreference 				notifyGesture;
	private ListPreference 				showNotification;
	private EditTextPreference			heartBeatInterval;
	private CheckBoxPreference			syncDeleteWithServer;
	private PreferenceCategory			group;
	private PreferenceScreen			manageEmail;
	
	/**
	 * These numeric ids serve as preference ids and, as decimal text, as lookup keys in the shared
	 * store.
	 */
	private static final int			NOTIFY_GESTURE 			= 101;
	private static final int 			HEART_BEAT_INTERVAL		= 200;
	private static final int 			SYNC_DELETE_W_SERVER	= 300;

	private PreferenceScreen createPreferenceHierarchy() {

		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		group = PreferenceGenerator.createPreferenceCategory(this, "General Preferences");
		root.addPreference(group);

		//Notification Gesture
		Resources res = getResources();
		// Entry labels for the gesture list; the stored gesture value is a 1-based index into this
		// array.
		String[] arrays = res.getStringArray(R.array.notification_gesture_entry);
		notifyGesture = PreferenceGenerator.createListPreference(this, NOTIFY_GESTURE, "Notification Gesture", "", "Notification Gesture", R.array.notification_gesture_entry, R.array.notification_gesture_values);
		notifyGesture.setOnPreferenceChangeListener(this);	
		// The stored value defaults to 1, which shows the first label, and a stored 3 shows
		// arrays[2]. A stored value outside 1..entry count throws here, and nothing catches it.
		notifyGesture.setSummary(arrays[SharedPreferencesManager.getStringToInt(String.valueOf(NOTIFY_GESTURE), 1) - 1]); // change into name represent
		group.addPreference(notifyGesture);
		
		//HeartBeat
		heartBeatInterval = PreferenceGenerator.createEditTextPreference(this, HEART_BEAT_INTERVAL, "Heart beat interval", "", "Heart beat interval");
		heartBeatInterval.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		// Allowing five digits at most keeps parseInt clear of int overflow.
		heartBeatInterval.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
		heartBeatInterval.setOnPreferenceChangeListener(this);
		group.addPreference(heartBeatInterval);
		
		//Sync Delete with server
		syncDeleteWithServer = PreferenceGenerator.createCheckBoxPreference(this, SYNC_DELETE_W_SERVER, "Sync Delete With Server", "");
		syncDeleteWithServer.setOnPreferenceChangeListener(this);
		group.addPreference(syncDeleteWithServer);		
		
		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager pm = getPreferenceManager();
		pm.setSharedPreferencesName(SharedPreferencesManager.spName);
		setPreferenceScreen(createPreferenceHierarchy());
	}

	private void updateDescription() {
		// Read from the store on every resume rather than once at build time, defaulting to 0 when
		// unset.
		heartBeatInterval.setSummary(SharedPreferencesManager.getString(String.valueOf(HEART_BEAT_INTERVAL), "0"));
		onContentChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateDescription();
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Resources res = getResources();
		String error = "";
		try {
			// Only the summary changes here; the list preference persists the selected value
			// itself once this method returns true.
			if (preference == notifyGesture) {
				String val = (String) newValue;
				String[] arrays = res.getStringArray(R.array.notification_gesture_entry);
				// Uses the same 1-based mapping as at build time, so the value "2" shows the
				// second entry label.
				preference.setSummary(arrays[Integer.parseInt(val) - 1]);
			}
			if (preference == syncDeleteWithServer) {
				// Stored as 1 or 0, as the settings map reads flags.
				String val = ((Boolean) newValue) ? "1" : "0";
				ServiceSettingManager.putSetting(preference.getKey(), val);
			}
			if (preference == heartBeatInterval) {
				String val = (String) newValue;
				// Set before parsing so a parse failure, for example from an emptied field, is
				// toasted with this text.
				error = "invalid number format";
				int num = Integer.parseInt(val);
				// Accepts 0..60; for example, 90 is rejected and the old value stays.
				if (num < 0 || num > 60) {
					error = "Max Heartbeat must be within 1 to 60";
					throw new Exception("Number out of range");
				}
				ServiceSettingManager.putSetting(preference.getKey(), val);
				preference.setSummary(val);		
			}
		} catch (Exception e) {
			(Toast.makeText(this, "There is an error : \n"+ error, Toast.LENGTH_SHORT)).show();
			e.printStackTrace();
			// False makes the framework drop the change, so nothing is persisted and submitSetting
			// is skipped.
			return false;
		}
		ServiceSettingManager.submitSetting();
		return true;
	};
}
