package com.fentabex.ringemail.ui.desktop;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.fentabex.ringemail.ui.laac.PreferenceGenerator;
import com.fentabex.ringemail.ui.laac.SharedPreferencesManager;
import com.fentabex.ringemail.ui.laac.StringResource;

/**
 * The settings root: one entry for each settings page.
 */
@SuppressWarnings("deprecation")
public class DesktopPreference extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(SharedPreferencesManager.spName);
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		PreferenceCategory group = PreferenceGenerator.createPreferenceCategory(this, StringResource.DESKTOP_PREF_GROUP);
		root.addPreference(group);
		group.addPreference(PreferenceGenerator.createIntentLauncher(this, StringResource.DESKTOP_PREF_GENERAL, StringResource.DESKTOP_PREF_GENERAL_DESC, DesktopPreference_general.class));
		group.addPreference(PreferenceGenerator.createIntentLauncher(this, StringResource.DESKTOP_PREF_SILENT, StringResource.DESKTOP_PREF_SILENT_DESC, DesktopPreference_silent.class));
		group.addPreference(PreferenceGenerator.createIntentLauncher(this, StringResource.DEKSTOP_PREF_IM, StringResource.DESKTOP_PREF_IM_DESC, DesktopPreference_im.class));
		group.addPreference(PreferenceGenerator.createIntentLauncher(this, StringResource.DESKTOP_PREF_MAIL, StringResource.DESKTOP_PREF_MAIL_DESC, DesktopPreference_mail.class));
		group.addPreference(PreferenceGenerator.createIntentLauncher(this, StringResource.DESKTOP_PREF_FEEDS, StringResource.DESKTOP_PREF_FEEDS_DESC, DesktopPreference_feeds.class));
		group.addPreference(PreferenceGenerator.createIntentLauncher(this, StringResource.DESKTOP_PREF_ADMIN, StringResource.DESKTOP_PREF_ADMIN_DESC, DesktopPreference_admin.class));
		group.addPreference(PreferenceGenerator.createIntentLauncher(this, StringResource.DESKTOP_PREF_ORGANIZER, StringResource.DESKTOP_PREF_ORGANIZER_DESC, DesktopPreference_organizer.class));
		setPreferenceScreen(root);
	}
}
