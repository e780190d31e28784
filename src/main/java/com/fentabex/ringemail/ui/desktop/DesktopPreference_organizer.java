/*
 * Builds an organizer settings screen with a synchronization checkbox, a calendar reminder list,
 * an alarm tone and a ringing volume list, all stored in the shared preferences file named by
 * SharedPreferencesManager.spName. Only the checkbox and the reminder list have this activity as
 * listener. Only their changes are therefore also copied to ServiceSettingManager and submitted;
 * the tone and volume are saved by the framework alone.
 */
package com.fentabex.ringemail.ui.desktop;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;

import com.fentabex.ringemail.ui.laac.PreferenceGenerator;
import com.fentabex.ringemail.ui.laac.ServiceSettingManager;
import com.fentabex.ringemail.ui.laac.SharedPreferencesManager;
import com.fentabex.wl.R;

/**
 * Organizer settings screen; changes are saved by the preference framework without extra
 * validation and handed to the service's settings.
 */
public class DesktopPreference_organizer extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private CheckBoxPreference		organizerSynchronization;
	private ListPreference			calendarReminder;
	private ListPreference			ringingVolume;
	private RingtonePreference		ringingTone;
	
	private PreferenceCategory		title;

	
	/**
	 * The listener parses each key back into an int, so these preferences rely on numeric ids such
	 * as 5000 and 6000 becoming their keys.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        

        // Inline preferences
        title = PreferenceGenerator.createPreferenceCategory(this,"Organizer Setting");
        
       

      
        
        root.addPreference(title);
     
        	
        	
        	organizerSynchronization = PreferenceGenerator.createCheckBoxPreference(this , 5000, "Organizer Synchronization",  "Organizer Synchronization");
        	organizerSynchronization.setOnPreferenceChangeListener(this);
        	title.addPreference(organizerSynchronization);
        
        
        	// The same array serves as display entries and stored values, so the user sees exactly
        	// the strings that are saved and forwarded.
        	calendarReminder = PreferenceGenerator.createListPreference(this,6000,"Calendar Reminder","Calendar Reminder","Calendar Reminder",R.array.calendar_reminder_entry_values,R.array.calendar_reminder_entry_values);
        	calendarReminder.setOnPreferenceChangeListener(this);
        	title.addPreference(calendarReminder);
      
        	
        
            ringingTone = PreferenceGenerator.createAlarmTonePreference(this,6100, "Ringing Tone", "Ringing Tone");
        	title.addPreference(ringingTone);
        
        	
        	ringingVolume = PreferenceGenerator.createListPreference(this,6101, "Ringing Volume","Ringing Volume", "Ringing Volume", R.array.ringing_volume_entry,R.array.ringing_volume_values);
        	title.addPreference(ringingVolume);
        	
		return root;
	}
	
	

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    PreferenceManager pm = getPreferenceManager();
	    // Must come before the hierarchy is built so the preferences bind to this file.
	    pm.setSharedPreferencesName(SharedPreferencesManager.spName);
	    PreferenceScreen ps = createPreferenceHierarchy();  
	    setPreferenceScreen(ps);
	  
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Checkbox Booleans become "1" or "0", and list values pass through as strings; for a
		// checkbox keyed "5000", checking it sends putSetting(5000, "1").
		ServiceSettingManager.putSetting(Integer.parseInt(preference.getKey()), newValue instanceof Boolean ? ((Boolean) newValue ? "1" : "0") : (String) newValue);
		ServiceSettingManager.submitSetting();
		// Always true, so the framework also writes the value to shared preferences after the
		// service setting is submitted.
		return true;
	}
	
	

	

	
	
}
