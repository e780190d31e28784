/*
 * Builds the IM settings screen: a heading category followed by Contact List, Chat and Other
 * categories. These hold list, checkbox, ringtone and text preferences, each created by
 * PreferenceGenerator with a literal numeric id. No change listener is attached, so the framework
 * persists every edit straight into the shared preferences store named in
 * SharedPreferencesManager. Edits are not validated and do not go through ServiceSettingManager.
 * onCreate names that store before building the hierarchy so the preferences bind to it.
 */
package com.fentabex.ringemail.ui.desktop;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;

import com.fentabex.ringemail.ui.laac.PreferenceGenerator;
import com.fentabex.ringemail.ui.laac.SharedPreferencesManager;
import com.fentabex.wl.R;

/**
 * Suppresses the deprecation warnings raised by the android.preference classes this screen is
 * built from.
 */
@SuppressWarnings("deprecation")
public class DesktopPreference_im extends PreferenceActivity {
	/**
	 * These fields are assigned and used only inside createPreferenceHierarchy; no other method
	 * reads them.
	 */
	private PreferenceCategory			catChat;
	private RingtonePreference			messageTone;
	private RingtonePreference			buzzTone;
	private ListPreference				volumeLevel;
	private ListPreference				showContactBy;
	private ListPreference				sortContact;
	private PreferenceCategory			catContactList;
	private PreferenceCategory			catOther;
	private CheckBoxPreference			showTime;
	private CheckBoxPreference			showIdAsArrow;
	private CheckBoxPreference			enableBuzzer;
	private ListPreference				contactStatusUpdate;
	private EditTextPreference			maxRecentChat;
	private EditTextPreference			maxChatLogLines;
	private CheckBoxPreference			ServiceAlertPopup;
	private CheckBoxPreference			showEmailStatusInIM;
	private CheckBoxPreference			showIMstatusInEmail;
	private ListPreference				groupContactBy;
	private CheckBoxPreference			groupOfflineContact;
	private CheckBoxPreference			hideEmptyGroup;
	private CheckBoxPreference			enableNotification;
	private EditTextPreference			requestListMaxItem;
	private PreferenceCategory			title;
	
	private PreferenceScreen createPreferenceHierarchy() {
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		// An empty category that serves as the screen heading; the three categories below are
		// added beside it on root, not inside it.
		title = PreferenceGenerator.createPreferenceCategory(this, "IM Setting");
		root.addPreference(title);
		/* ================= Contact List ========================= */
		catContactList = PreferenceGenerator.createPreferenceCategory(this, "Contact List");
		root.addPreference(catContactList);
		
		// Group Contact By
		groupContactBy = PreferenceGenerator.createListPreference(this, 7103, "Group Contacy by" , "Group Contact by", "Group Contact by", R.array.group_contact_by_entry, R.array.group_contact_by_values);
		catContactList.addPreference(groupContactBy);
		
		// Sort Contact
		sortContact = PreferenceGenerator.createListPreference(this, 7100, "Sort Contact", "Sort Contact", "Sort Contact", R.array.sort_contact_entry, R.array.sort_contact_values);
		catContactList.addPreference(sortContact);
		
		// Show Contact By
		showContactBy = PreferenceGenerator.createListPreference(this, 7104, "Show Contact By" ,"Group Contact by", "Group Contact by", R.array.show_contact_by_entry, R.array.show_contact_by_values);
		catContactList.addPreference(showContactBy);
		
		// Group Offline Contact
		groupOfflineContact = PreferenceGenerator.createCheckBoxPreference(this, 7101, "Group Offline Contact", "Group Offline Contact");
		catContactList.addPreference(groupOfflineContact);
		
		// Hide Empty Group
		hideEmptyGroup = PreferenceGenerator.createCheckBoxPreference(this, 7102, "Hide Empty Group", "Hide Empty Group");
		catContactList.addPreference(hideEmptyGroup);
		/* ==========================================================*/

		/* ====================== Chat ============================*/
		catChat = PreferenceGenerator.createPreferenceCategory(this, "Chat");
		root.addPreference(catChat);

		// Show Time
		showTime = PreferenceGenerator.createCheckBoxPreference(this, 7400, "Show Time", "Show Time");
		catChat.addPreference(showTime);
		
		// Show ID as Arrow
		showIdAsArrow = PreferenceGenerator.createCheckBoxPreference(this, 7401, "Show ID as Arrow", "Show ID as Arrow");
		catChat.addPreference(showIdAsArrow);
		
		// Enable Buzzer
		enableBuzzer = PreferenceGenerator.createCheckBoxPreference(this, 7200, "Enable Buzzer", "Enable Buzzer");
		catChat.addPreference(enableBuzzer);
		
		// Enable Notification
		enableNotification = PreferenceGenerator.createCheckBoxPreference(this, 7201, "Enable Notification", "Enable Notification"); 
		catChat.addPreference(enableNotification);		
		
		// message tone
		messageTone = PreferenceGenerator.createNotificationTonePreference(this, 7301, "Message Tone", "Message Tone");
		catChat.addPreference(messageTone);
		
		//buzz tone
		buzzTone = PreferenceGenerator.createNotificationTonePreference(this, 7300, "Buzz Tone" , "Buzz Tone");
		catChat.addPreference(buzzTone);
		
		//volume
		volumeLevel = PreferenceGenerator.createListPreference(this, 7302, "Volume Level", "Volume Level", "Volume Level", R.array.volume_level_entry, R.array.volume_level_values);
		catChat.addPreference(volumeLevel);
		
		//Max Chat Log Line
		maxChatLogLines = PreferenceGenerator.createEditTextPreference(this, 7500, "Max Chat Log Lines", "Max Chat Log Lines", "Max Chat Log Lines");		
		catChat.addPreference(maxChatLogLines);
		
		// Max Recent Chat Max Item
		maxRecentChat = PreferenceGenerator.createEditTextPreference(this, 7502, "Max Recent Chat", "Max Recent Chat", "Max Recent Chat");
		catChat.addPreference(maxRecentChat);
		/* ==========================================*/
		
		/* ================== Other ==================*/
		catOther = PreferenceGenerator.createPreferenceCategory(this, "Other");
		root.addPreference(catOther);
		
		//Contact Status update
		contactStatusUpdate = PreferenceGenerator.createListPreference(this, 7700, "Contact Status update", "Contact Status update", "Contact Status update", R.array.contact_status_update_entry, R.array.contact_status_update_values);
		catOther.addPreference(contactStatusUpdate);
		
		//showIMstatus in Email
		showIMstatusInEmail = PreferenceGenerator.createCheckBoxPreference(this, 7600, "Show IM Status in Email", "Show IM Status in Email");
		catOther.addPreference(showIMstatusInEmail);
		
		//Email status in IM
		showEmailStatusInIM = PreferenceGenerator.createCheckBoxPreference(this, 7601, "Show Email Status in IM", "Show Email Status in IM");
		catOther.addPreference(showEmailStatusInIM);
		
		//Service Alert Pop-up
		ServiceAlertPopup = PreferenceGenerator.createCheckBoxPreference(this, 7602, "Service Alert Popup", "Service Alert Popup");
		catOther.addPreference(ServiceAlertPopup);
		
		//Requests List Maximum Item
		requestListMaxItem = PreferenceGenerator.createEditTextPreference(this, 7501, "Request List Max Item", "Request List Max Item", "Request List Max Item");
		catOther.addPreference(requestListMaxItem);
		
		// root holds the heading and the three categories in the order they were added, which is
		// the order they appear on screen.
		return root;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		PreferenceManager pm = getPreferenceManager();
		// Set before setPreferenceScreen builds the hierarchy so every preference reads its
		// current value from, and writes edits to, this named store.
		pm.setSharedPreferencesName(SharedPreferencesManager.spName);
		setPreferenceScreen(createPreferenceHierarchy());
	};
	
}
