/*
 * Builds a preference screen of mail settings: an alert checkbox, a notification tone and four
 * numeric limits, all stored in the shared preferences file named by
 * SharedPreferencesManager.spName. The activity listens to its own preferences. onPreferenceChange
 * checks each new value, forwards accepted ones to ServiceSettingManager under the preference key,
 * and commits them with submitSetting. An accepted number is also shown as the summary. Rejected
 * input produces a toast, and returning false keeps the old value. onCreate must set the
 * preferences file name before it builds the hierarchy.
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
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Toast;

import com.fentabex.ringemail.ui.laac.PreferenceGenerator;
import com.fentabex.ringemail.ui.laac.ServiceSettingManager;
import com.fentabex.ringemail.ui.laac.SharedPreferencesManager;

public class DesktopPreference_mail extends PreferenceActivity implements Preference.OnPreferenceChangeListener{
	private PreferenceCategory group;
	private CheckBoxPreference receiveAlert;
	private RingtonePreference 	ringingTone; 
	private ListPreference ringingVolume;

	private EditTextPreference maxItemPerMailbox;
	private EditTextPreference maxLatestAlert;
	private EditTextPreference maxDraftItem;
	private EditTextPreference maxSentItem;
	
	
	/**
	 * Creates each preference through PreferenceGenerator with a numeric id, registers this
	 * activity as its listener where needed and adds it under one category; the numeric limits use
	 * ids 1001, 400, 403 and 404.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        

        // Inline preferences
        group = PreferenceGenerator.createPreferenceCategory(this, "Mail Preferences");
        root.addPreference(group);
        
        receiveAlert = PreferenceGenerator.createCheckBoxPreference(this, 1000 ,"Receive Alert","");
        receiveAlert.setOnPreferenceChangeListener(this);
        group.addPreference(receiveAlert);
        
        ringingTone = PreferenceGenerator.createNotificationTonePreference(this,1100,"Ringing Tone","");
        ringingTone.setOnPreferenceChangeListener(this);
        group.addPreference(ringingTone);
        
     
        

        maxLatestAlert = PreferenceGenerator.createEditTextPreference(this,1001, "Max Latest Alert","Max Latest Alert","Max Latest Alert");
        // Number input without the signed flag accepts only digits, and the five-character filter
        // caps an entry at 99999, so typed text cannot be negative or overflow an int; an empty
        // entry can still reach parseInt.
        maxLatestAlert.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        maxLatestAlert.getEditText().setFilters(new InputFilter[] {new InputFilter.LengthFilter(5) });
        maxLatestAlert.setOnPreferenceChangeListener(this);
        // The summary starts from the value stored under the same id as a string, or "0" when
        // nothing is stored yet, and onPreferenceChange replaces it after each accepted edit.
        maxLatestAlert.setSummary(SharedPreferencesManager.getString(String.valueOf(1001), "0"));
        group.addPreference(maxLatestAlert);

        maxItemPerMailbox = PreferenceGenerator.createEditTextPreference(this, 400, "Max Item per Mailbox","Max Item per Mailbox","Max Item per Mailbox");
        maxItemPerMailbox.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        maxItemPerMailbox.getEditText().setFilters(new InputFilter[] {new InputFilter.LengthFilter(5) });
        maxItemPerMailbox.setOnPreferenceChangeListener(this);
        maxItemPerMailbox.setSummary(SharedPreferencesManager.getString(String.valueOf(400), "0"));
        group.addPreference(maxItemPerMailbox);

        maxDraftItem = PreferenceGenerator.createEditTextPreference(this, 403, "Max Draft Item","Max Draft Item","Max Draft Item");
        maxDraftItem.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        maxDraftItem.getEditText().setFilters(new InputFilter[] {new InputFilter.LengthFilter(5) });
        maxDraftItem.setOnPreferenceChangeListener(this);
        maxDraftItem.setSummary(SharedPreferencesManager.getString(String.valueOf(403),"0"));
        group.addPreference(maxDraftItem);
        
        maxSentItem = PreferenceGenerator.createEditTextPreference(this, 404, "Max Sent Item","Max Item per Mailbox","Max Item per Mailbox");
        maxSentItem.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        maxSentItem.getEditText().setFilters(new InputFilter[] {new InputFilter.LengthFilter(5) });
        maxSentItem.setOnPreferenceChangeListener(this);
        maxSentItem.setSummary(SharedPreferencesManager.getString(String.valueOf(404),"0"));
        group.addPreference(maxSentItem);
        
      
		return root;
	}
	
	/**
	 * Returning false from the listener below makes the framework discard the new value, which is
	 * why the file name must be bound first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    PreferenceManager pm = getPreferenceManager();
	    // Set before the hierarchy is built so every preference created afterwards reads and
	    // writes this named file instead of the activity's default preferences.
	    pm.setSharedPreferencesName(SharedPreferencesManager.spName);
	    PreferenceScreen ps = createPreferenceHierarchy();  
	    setPreferenceScreen(ps);
	    
	    
	}
	


	/**
	 * Returning false makes the framework discard the edit; returning true lets it persist the
	 * value after the service setting is submitted.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Holds the message the toast shows if any step below throws.
		String error = ""; 
		try{
	        if(preference == receiveAlert)
	        {
	        	
	        	// A checkbox delivers a Boolean, which is forwarded as "1" or "0".
	        	Boolean val = (Boolean) newValue;
	        	ServiceSettingManager.putSetting(preference.getKey(),val ? "1" : "0");
	        }
	        
	        if(preference==ringingTone)
	        {
	        	String s = (String) newValue;
	        
	          
	        }
	        if(preference == maxLatestAlert || preference == maxItemPerMailbox || preference == maxDraftItem || preference == maxSentItem)
	        {
	        	String val = (String) newValue;
	        	// Set before parsing so that a NumberFormatException, for example from an empty
	        	// entry, is reported as a format error; each range check below overwrites it
	        	// before throwing.
	        	error = "invalid number format";
	        	int num = Integer.parseInt(val);
	        	// Bounds differ by field: 0 to 1000 for mailbox items, 0 to 50 for latest alerts,
	        	// and 0 to 100 for draft and sent items. For example, "120" typed for Max Draft
	        	// Item fails the 100 bound and is refused, while the same text for Max Item per
	        	// Mailbox is accepted.
	        	if(preference == maxItemPerMailbox)
	        	{
	        		if(num <0 || num > 1000)
	        		{
	        			error = "Max items must be within 1 to 1000";
	        			throw new Exception("Number out of range");
	        		}
	        			
	        	}
	        	else
	        	{
	        		if(preference == maxLatestAlert)
	        		{
	        			if(num <0 || num > 50)
	        			{
	        				error = "Max latest alert must be within 1 to 50";
	        				throw new Exception("Number out of range");
	        				
	        			}
	        		}
	        		else
	        		{
	        			if (num <0 || num > 100)
	        			{
	        				error = "Max items must be within 1 to 100";
	        				throw new Exception("Number out of range");	
	        			}
	        		}
	        		
	        	}
	        	
	        	
	        	// Only reached once parsing and the range check have passed, so the service
	        	// setting and the summary never take a refused value.
	        	ServiceSettingManager.putSetting(preference.getKey(),val);
	        	preference.setSummary(val);
	        }
		}
		catch(Exception e)
		{
			
			// Any exception lands here, including a failed cast, and the change is refused without
			// reaching submitSetting.
			Toast.makeText(this, "There is an error : \n"+error, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return false;
		}
		
        

        // Runs once per accepted change, after any putSetting above.
        ServiceSettingManager.submitSetting();
	    return true;
	}
	
	
}
