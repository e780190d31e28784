package com.fentabex.ringemail.ui.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.SignInTest;
import com.fentabex.ringemail.ui.laac.ServiceSettingManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;
import standin.StandInServers.Account;

/** The settings from the desktop menu: every page opens, a value out of range is refused, the mail and feeds alert settings reach the server, which follows them, and the organizer's reach the service. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private AppHost host;


	private static boolean change(PreferenceActivity page, String key, Object value) {
		Preference preference = page.findPreference(key);
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	@Test
	public void everyPageOpensAndTheMailAlertSettingsReachTheServer() throws Exception {
		StandInServers servers = AppHost.servers();
		host = new AppHost();
		DesktopActivity desktop = SignInTest.signInNewUser(host, "settler@example.com");
		Account account = servers.accounts.get("settler@example.com");
		desktop.onOptionsItemSelected(new RoboMenuItem(701));
		DesktopPreference root = host.waitFor(DesktopPreference.class, 20000);
		PreferenceGroup group = (PreferenceGroup) root.getPreferenceScreen().getPreference(0);
		List<String> titles = new ArrayList<String>();
		java.util.Map<Class<?>, PreferenceActivity> pages = new java.util.HashMap<Class<?>, PreferenceActivity>();
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			titles.add(group.getPreference(i).getTitle().toString());
			root.startActivity(group.getPreference(i).getIntent());
			PreferenceActivity page = host.waitFor(PreferenceActivity.class, 20000);
			assertEquals(group.getPreference(i).getIntent().getComponent().getClassName(), page.getClass().getName());
			pages.put(page.getClass(), page);
		}
		PreferenceActivity mail = pages.get(DesktopPreference_mail.class);
		assertEquals("[General, Silent, Instant Messenger, Mail, Feeds, Admin, Organizer]", titles.toString());

		assertFalse(change(mail, "1001", "99"));
		assertEquals("There is an error : \nMax latest alert must be within 1 to 50", ShadowToast.getTextOfLatestToast());
		assertTrue(change(mail, "1001", "3"));
		host.until(() -> account.alerts.get("mail")[1] == 3);
		assertTrue(change(mail, "1000", false));
		host.until(() -> account.alerts.get("mail")[0] == 0);

		AppHost.deliver(servers, "news@example.com", "settler@example.com", "Not pushed", "quiet");
		Thread.sleep(1000);
		host.step();
		assertFalse(account.mailbox.get(0).acked);
		assertTrue(change(mail, "1000", true));
		host.until(() -> account.alerts.get("mail")[0] == 1);

		// the Feeds page opens on what is stored, under its own heading, and its alert reaches the server
		PreferenceActivity feeds = pages.get(DesktopPreference_feeds.class);
		assertEquals("Feeds Setting", feeds.getPreferenceScreen().getPreference(0).getTitle());
		assertTrue(((CheckBoxPreference) feeds.findPreference("2000")).isChecked());
		assertEquals("50 100", feeds.findPreference("2001").getSummary() + " " + feeds.findPreference("401").getSummary());
		assertTrue(change(feeds, "2000", false));
		host.until(() -> account.alerts.get("usr")[0] == 0);

		assertTrue(change(pages.get(DesktopPreference_organizer.class), "5000", false));
		assertFalse(ServiceSettingManager.getSetting(5000, true));

		// the IM page's grouping has its own key
		PreferenceActivity im = pages.get(DesktopPreference_im.class);
		((ListPreference) im.findPreference("7103")).setValue("2");
		assertEquals("", im.getPreferenceManager().getSharedPreferences().getString("7104", ""));
	}
}
