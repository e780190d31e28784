/*
 * Builds a screen of seven weekday checkboxes, opened from the silent settings screen to choose
 * the days on which smart silent applies. Each checkbox gets an id from 9901 to 9907 in day order
 * and is stored by the framework in the shared preferences file named by
 * SharedPreferencesManager.spName. No listener is attached, so nothing here forwards the choices
 * to the service.
 */
package com.fentabex.ringemail.ui.desktop;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.fentabex.ringemail.ui.laac.PreferenceGenerator;
import com.fentabex.ringemail.ui.laac.SharedPreferencesManager;

public class DesktopPreference_silent_SelectDay extends PreferenceActivity{
	private PreferenceCategory 		group;
	private CheckBoxPreference		intentMonday;
	private CheckBoxPreference		intentTuesday;
	private CheckBoxPreference		intentWednesday;
	private CheckBoxPreference		intentThursday;
	private CheckBoxPreference		intentFriday;
	private CheckBoxPreference		intentSaturday;
	private CheckBoxPreference		intentSunday;
	private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        
        group = PreferenceGenerator.createPreferenceCategory(this, "Smart Silent on");
        root.addPreference(group);
        

        // Ids run consecutively from 9901 for Monday to 9907 for Sunday, so a day's offset from
        // 9901 runs from 0 for Monday up to 6 for Sunday; the range fills the gap between the
        // silent screen's 9900 and 9908.
        intentMonday = PreferenceGenerator.createCheckBoxPreference(this,9901, "Monday","Monday");
        group.addPreference(intentMonday);
        
        intentMonday = PreferenceGenerator.createCheckBoxPreference(this,9902, "Tuesday","Tuesday");
        group.addPreference(intentMonday);
        
        intentMonday = PreferenceGenerator.createCheckBoxPreference(this,9903, "Wednesday","Wednesday");
        group.addPreference(intentMonday);
        
        intentMonday = PreferenceGenerator.createCheckBoxPreference(this,9904, "Thursday","Thursday");
        group.addPreference(intentMonday);
        
        intentMonday = PreferenceGenerator.createCheckBoxPreference(this,9905, "Friday","Friday");
        group.addPreference(intentMonday);
        
        intentMonday = PreferenceGenerator.createCheckBoxPreference(this,9906, "Saturday","Saturday");
        group.addPreference(intentMonday);
        
        intentMonday = PreferenceGenerator.createCheckBoxPreference(this,9907, "Sunday","Sunday");
        group.addPreference(intentMonday);
        
		return root;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    PreferenceManager pm = getPreferenceManager();
	    // Set before the checkboxes are created so they read and write the same file that holds
	    // the silent screen's other settings.
	    pm.setSharedPreferencesName(SharedPreferencesManager.spName);
	    PreferenceScreen ps = createPreferenceHierarchy();  
	    setPreferenceScreen(ps);
	    
	}
}
