/*
 * Shows the feeds settings screen: a receive-alert checkbox, a ringtone picker and two numeric
 * limits, kept in the shared preferences store named in SharedPreferencesManager. After onCreate
 * names the store and builds the hierarchy, edits to the checkbox and the two numbers reach
 * onPreferenceChange. It checks them, passes accepted values to ServiceSettingManager and submits
 * them. Rejected values are toasted and not saved.
 */
package com.fentabex.ringemail.ui.desktop;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.InputType;
import android.widget.Toast;

import com.fentabex.ringemail.ui.laac.PreferenceGenerator;
import com.fentabex.ringemail.ui.laac.ServiceSettingManager;
import com.fentabex.ringemail.ui.laac.SharedPreferencesManager;

@SuppressWarnings("deprecation")
public class DesktopPreference_feeds extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private RingtonePreference 			ringingTone;	
	private EditTextPreference			maxItemPerMailbox;
	private EditTextPreference			maxLatestAlert;	
	private CheckBoxPreference 			receiveAlert;
	private ListPreference				ringingVolume;
	private PreferenceCategory			title;
	/**
	 * These ids differ from the admin screen's, because both screens read summaries from the same
	 * store by the decimal text of the id.
	 */
	private static final int			RECEIVE_ALERT			= 2000;
	private static final int			RINGTONE				= 2100;

	private static final int			MAX_ITEM_PER_MAIL_BOX 	= 401;
	private static final int 			MAX_LATEST_ALERT		= 2001;
		
	private PreferenceScreen createPreferenceHierarchy() {
		
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		title = PreferenceGenerator.createPreferenceCategory(this, "Feeds Setting");
		root.addPreference(title);
			
		//receive Alert
		receiveAlert = PreferenceGenerator.createCheckBoxPreference(this, RECEIVE_ALERT, "Receive Alert", "");
		receiveAlert.setOnPreferenceChangeListener(this);
		title.addPreference(receiveAlert);
		
		// ringing tone
		ringingTone = PreferenceGenerator.createNotificationTonePreference(this, RINGTONE, "Ringing Tone", "");
		title.addPreference(ringingTone);
		
		// maxItemPerMailBox
		maxItemPerMailbox = PreferenceGenerator.createEditTextPreference(this, MAX_ITEM_PER_MAIL_BOX, "Max Item per Mailbox", "Max Item per Mailbox", "");
		// No length filter is set here, so a long digit string can exceed the int range; parseInt
		// then throws and the "invalid number format" toast appears.
		maxItemPerMailbox.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		maxItemPerMailbox.setOnPreferenceChangeListener(this);
		// Shows the stored value, or 0 if none is stored, until an accepted edit updates it.
		maxItemPerMailbox.setSummary(SharedPreferencesManager.getString(String.valueOf(MAX_ITEM_PER_MAIL_BOX), "0"));
		title.addPreference(maxItemPerMailbox);
		
		// Max Latest Alert
		maxLatestAlert = PreferenceGenerator.createEditTextPreference(this, MAX_LATEST_ALERT, "Max Latest Alert", "Max Latest Alert", "");
		maxLatestAlert.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		maxLatestAlert.setOnPreferenceChangeListener(this);
		maxLatestAlert.setSummary(SharedPreferencesManager.getString(String.valueOf(MAX_LATEST_ALERT), "0"));
		title.addPreference(maxLatestAlert);		
		
		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		PreferenceManager pm = getPreferenceManager();
		// Named before building so the new preferences bind to this store rather than the default
		// one.
		pm.setSharedPreferencesName(SharedPreferencesManager.spName);
		setPreferenceScreen(createPreferenceHierarchy());
	};
	
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String error = "";
		try {
			if (preference == receiveAlert) {
				Boolean val = (Boolean) newValue;
				ServiceSettingManager.putSetting(preference.getKey(), val ? "1" : "0");
			}
			if (preference == ringingTone) {
				String s = (String) newValue;
			}
			if (preference == maxItemPerMailbox || preference == maxLatestAlert ) {
				String val = (String) newValue;
				// Set before parsing so any NumberFormatException, such as one from an empty
				// field, is reported with this text.
				error = "invalid number format";
				int num = Integer.parseInt(val);
				// Max Latest Alert must be 0..50 and Max Item per Mailbox 0..100. Example: 120 for
				// Max Item per Mailbox skips the first test, fails the second and is rejected.
				if (preference == maxLatestAlert && (num < 0 || num > 50)) {
					error = "Max latest alert must be within 1 to 50";
					throw new Exception("Number out of range");
				} else if (num < 0 || num > 100) {
					error = "Max items mush be within 1 to 100";
					throw new Exception("Number out of range");
				}
				ServiceSettingManager.putSetting(preference.getKey(), val);
				preference.setSummary(val);				
			}
			
		} catch (Exception e) {
			(Toast.makeText(this, "There is an error :\n"+ error, Toast.LENGTH_SHORT)).show();
			e.printStackTrace();
			// Returning false makes the framework drop the new value, leaving the stored setting
			// and the summary unchanged.
			return false;
		}
		// Reached only after every branch above has succeeded, including the checkbox path, so
		// each accepted change is submitted once.
		ServiceSettingManager.submitSetting();
		return true;
	};
}
