/*
 * Factory helpers that build Android preference widgets for screens assembled in code. Each method
 * creates the widget against the given PreferenceActivity and sets its title and summary. Stored
 * settings use the decimal form of the integer id as their SharedPreferences key, so id 101 is
 * read back as "101". Overloads differ only in taking string resource ids or literal text.
 */
package com.fentabex.ringemail.ui.laac;

import android.content.Intent;
import android.media.RingtoneManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;

public class PreferenceGenerator {
	/**
	 * A toggle stored as a boolean under String.valueOf(id); title and summary are string resource
	 * ids.
	 */
	public static CheckBoxPreference createCheckBoxPreference(
			PreferenceActivity parent, int id, int title, int summary) {
		CheckBoxPreference togglePref = new CheckBoxPreference(parent);
		togglePref.setKey(String.valueOf(id));
		togglePref.setTitle(title);
		if (!"".equals(summary)) {
			togglePref.setSummary(summary);
		}
		return togglePref;
	}

	/**
	 * The same toggle with literal text; an empty summary string leaves the summary unset.
	 */
	public static CheckBoxPreference createCheckBoxPreference(
			PreferenceActivity parent, int id, String title, String summary) {
		CheckBoxPreference togglePref = new CheckBoxPreference(parent);
		togglePref.setKey(String.valueOf(id));
		togglePref.setTitle(title);
		if (!"".equals(summary)) {
			togglePref.setSummary(summary);
		}
		return togglePref;
	}
	
	/**
	 * A text field stored as a string under String.valueOf(id); the title, summary and edit-dialog
	 * title are all resource ids.
	 */
	public static EditTextPreference createEditTextPreference(
			PreferenceActivity parent, int id, int title, int summary,
			int dialogTitle) {
		
		EditTextPreference editTextPref = new EditTextPreference(parent);
		editTextPref.setDialogTitle(dialogTitle);
		editTextPref.setKey(String.valueOf(id));
		editTextPref.setTitle(title);
		if (!"".equals(summary)) {
			editTextPref.setSummary(summary);
		}
		return editTextPref;
	}
	
	/**
	 * Literal-text variant; an empty summary is skipped.
	 */
	public static EditTextPreference createEditTextPreference(
			PreferenceActivity parent, int id, String title, String summary,
			String dialogTitle) {
		
		EditTextPreference editTextPref = new EditTextPreference(parent);
		editTextPref.setDialogTitle(dialogTitle);
		editTextPref.setKey(String.valueOf(id));
		editTextPref.setTitle(title);
		if (!"".equals(summary)) {
			editTextPref.setSummary(summary);
		}
		return editTextPref;
	}

	
	/**
	 * A clickable row with no key: tapping it starts activity class c through an explicit Intent,
	 * and nothing is stored.
	 */
	public static PreferenceScreen createIntentLauncher(
			PreferenceActivity parent, int title, int summary, Class<?> c) {
		PreferenceScreen intentLauncher = parent.getPreferenceManager()
				.createPreferenceScreen(parent);
		intentLauncher.setIntent(new Intent(parent, c));
		intentLauncher.setTitle(title);
		if (!"".equals(summary)) {
			intentLauncher.setSummary(summary);
		}
		return intentLauncher;
	}
	
	/**
	 * Literal-text launcher; an empty summary string leaves the row without a second line.
	 */
	public static PreferenceScreen createIntentLauncher(
			PreferenceActivity parent, String title, String summary, Class<?> c) {
		PreferenceScreen intentLauncher = parent.getPreferenceManager()
				.createPreferenceScreen(parent);
		intentLauncher.setIntent(new Intent(parent, c));
		intentLauncher.setTitle(title);
		if (!"".equals(summary)) {
			intentLauncher.setSummary(summary);
		}
		return intentLauncher;
	}

	/**
	 * entries and values are array resource ids for the labels and stored values; the chosen
	 * value, not its label, is saved under String.valueOf(id), so both arrays must line up one to
	 * one.
	 */
	public static ListPreference createListPreference(PreferenceActivity parent,
			int id, int title, int summary, int dialogTitle, int entries, int values) {
		
		ListPreference listPref = new ListPreference(parent);
		listPref.setEntries(entries);
		listPref.setEntryValues(values);
		listPref.setDialogTitle(dialogTitle);
		
		listPref.setKey(String.valueOf(id));
		listPref.setTitle(title);
		if (!"".equals(summary)) {
			listPref.setSummary(summary);

		}
		return listPref;
	}
	
	/**
	 * The text is literal here, but entries and values are still array resource ids.
	 */
	public static ListPreference createListPreference(PreferenceActivity parent,
			int id, String title, String summary, String dialogTitle, int entries, int values) {
		
		ListPreference listPref = new ListPreference(parent);
		listPref.setEntries(entries);
		listPref.setEntryValues(values);
		listPref.setDialogTitle(dialogTitle);
		
		listPref.setKey(String.valueOf(id));
		listPref.setTitle(title);
		if (!"".equals(summary)) {
			listPref.setSummary(summary);
		}
		return listPref;
	}
	
	
	/**
	 * Categories are plain headers and get no key.
	 */
	public static PreferenceCategory createPreferenceCategory(
			PreferenceActivity parent, int title) {
		PreferenceCategory category = new PreferenceCategory(parent);
		category.setTitle(title);
		return category;
	}
	
	public static PreferenceCategory createPreferenceCategory(
			PreferenceActivity parent, String title) {
		PreferenceCategory category = new PreferenceCategory(parent);
		category.setTitle(title);
		return category;
	}
	
	/**
	 * The chosen tone is saved as a URI string under String.valueOf(id); unlike the string
	 * variants below, this one leaves the ringtone type at the class default.
	 */
	public static RingtonePreference createRingtonePreference(
			PreferenceActivity parent, int id, int title, int summary)  {
		RingtonePreference ringtone = new RingtonePreference(parent);
		ringtone.setKey(String.valueOf(id));
		ringtone.setTitle(title);
		if (!"".equals(summary)) {
			ringtone.setSummary(summary);
		}
		return ringtone;
		
	}
	
	/**
	 * The picker lists ringtone sounds only.
	 */
	public static RingtonePreference createRingtoneTonePreference(
			PreferenceActivity parent, int id, String title, String summary)  {
		RingtonePreference ringtone = new RingtonePreference(parent);
		ringtone.setRingtoneType(RingtoneManager.TYPE_RINGTONE);
		ringtone.setKey(String.valueOf(id));
		ringtone.setTitle(title);
		if (!"".equals(summary)) {
			ringtone.setSummary(summary);
		}
		return ringtone;
		
	}
	
	/**
	 * The picker lists notification sounds only.
	 */
	public static RingtonePreference createNotificationTonePreference(
			PreferenceActivity parent, int id, String title, String summary)  {
		RingtonePreference ringtone = new RingtonePreference(parent);
		ringtone.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
		ringtone.setKey(String.valueOf(id));
		ringtone.setTitle(title);
		if (!"".equals(summary)) {
			ringtone.setSummary(summary);
		}
		return ringtone;
		
	}
	
	/**
	 * The picker lists alarm sounds only.
	 */
	public static RingtonePreference createAlarmTonePreference(
			PreferenceActivity parent, int id, String title, String summary)  {
		RingtonePreference ringtone = new RingtonePreference(parent);
		ringtone.setRingtoneType(RingtoneManager.TYPE_ALARM);
		ringtone.setKey(String.valueOf(id));
		ringtone.setTitle(title);
		if (!"".equals(summary)) {
			ringtone.setSummary(summary);
		}
		return ringtone;
		
	}
	
	/**
	 * TYPE_ALL lists ringtone, notification and alarm sounds together.
	 */
	public static RingtonePreference createAllTonePreference(
			PreferenceActivity parent, int id, String title, String summary)  {
		RingtonePreference ringtone = new RingtonePreference(parent);
		ringtone.setRingtoneType(RingtoneManager.TYPE_ALL);
		ringtone.setKey(String.valueOf(id));
		ringtone.setTitle(title);
		if (!"".equals(summary)) {
			ringtone.setSummary(summary);
		}
		return ringtone;
		
	}
}
