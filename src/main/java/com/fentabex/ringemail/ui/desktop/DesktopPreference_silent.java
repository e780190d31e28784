/*
 * Builds the silent-mode settings screen with an enable checkbox, an entry that opens
 * DesktopPreference_silent_SelectDay to pick days, and start and end hour lists. No change
 * listener is registered. Values are therefore only saved to the shared preferences file named by
 * SharedPreferencesManager.spName, under ids 9900, 9908 and 9909, and nothing here pushes them to
 * the service.
 */
package com.fentabex.ringemail.ui.desktop;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.fentabex.ringemail.ui.laac.PreferenceGenerator;
import com.fentabex.ringemail.ui.laac.SharedPreferencesManager;
import com.fentabex.wl.R;

public class DesktopPreference_silent extends PreferenceActivity{
	private PreferenceCategory 		group;
	
	private CheckBoxPreference		enableSmartSilent;
	private PreferenceScreen   		intentEnableNotificationOn;
	
	private ListPreference			startHour;
	private ListPreference			endHour; 
	
	private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        
        group = PreferenceGenerator.createPreferenceCategory(this, "Silent Setting");
        root.addPreference(group);
        
        


        enableSmartSilent = PreferenceGenerator.createCheckBoxPreference(this,9900, "Enable SmartSilent","Enable SmartSilent");
        group.addPreference(enableSmartSilent);
    
        
		// Opens the day picker as a separate activity; its checkboxes use ids 9901 to 9907, which
		// fall between this screen's ids.
		intentEnableNotificationOn = PreferenceGenerator.createIntentLauncher(this,"Enable Smart Silent On","Enable Smart Silent On",DesktopPreference_silent_SelectDay.class);
		group.addPreference(intentEnableNotificationOn);
	
	
        
        // Start and end share one pair of entry and value arrays, so any hour offered as a start
        // is also offered as an end; this screen never compares the two.
        startHour = PreferenceGenerator.createListPreference(this,9908,"Silent Start Hour","Silent Start Hour","Silent Start Hour",R.array.silent_hour_entry,R.array.silent_hour_values);        
        group.addPreference(startHour);
        
        endHour = PreferenceGenerator.createListPreference(this,9909, "Silent end hour", "Silent end hour", "Silent end hour", R.array.silent_hour_entry, R.array.silent_hour_values);
        group.addPreference(endHour);
        
        
        
        
		return root;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    PreferenceManager pm = getPreferenceManager();
	    // Set before the hierarchy is built so these preferences bind to the shared file rather
	    // than the default one.
	    pm.setSharedPreferencesName(SharedPreferencesManager.spName);
	    PreferenceScreen ps = createPreferenceHierarchy();  
	    setPreferenceScreen(ps);
	    
	}
}
