package com.fentabex.ringemail.ui.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.SignInTest;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

/** A mail's notification sounds and vibrates by the gesture setting, and stays quiet in the silent hours the pages set. */
@RunWith(RobolectricTestRunner.class)
public class SilentHoursTest {

	private AppHost host;

	private Notification next(StandInServers servers, int count) throws Exception {
		AppHost.deliver(servers, "late@example.com", "sleeper@example.com", "Mail " + count, "body");
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.until(() -> shadowOf(manager).size() == 1);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		assertEquals(1, all.size());
		manager.cancelAll();
		return all.get(0);
	}

	@Test
	public void aNotificationIsQuietInTheSilentHours() throws Exception {
		StandInServers servers = AppHost.servers();
		host = new AppHost();
		SignInTest.signInNewUser(host, "sleeper@example.com");

		Notification loud = next(servers, 1);
		assertNotNull(loud.sound);
		assertTrue((loud.defaults & Notification.DEFAULT_VIBRATE) != 0);

		Calendar now = Calendar.getInstance();
		host.app.startActivity(new Intent(host.app, DesktopPreference_silent.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		DesktopPreference_silent silent = host.waitFor(DesktopPreference_silent.class, 20000);
		((CheckBoxPreference) silent.findPreference("9900")).setChecked(true);
		((ListPreference) silent.findPreference("9908")).setValue(String.valueOf(now.get(Calendar.HOUR_OF_DAY)));
		((ListPreference) silent.findPreference("9909")).setValue(String.valueOf((now.get(Calendar.HOUR_OF_DAY) + 1) % 24));
		host.app.startActivity(new Intent(host.app, DesktopPreference_silent_SelectDay.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		DesktopPreference_silent_SelectDay days = host.waitFor(DesktopPreference_silent_SelectDay.class, 20000);
		((CheckBoxPreference) days.findPreference(String.valueOf(9901 + (now.get(Calendar.DAY_OF_WEEK) + 5) % 7))).setChecked(true);
		days.finish();
		silent.finish();

		Notification quiet = next(servers, 2);
		assertNull(quiet.sound);
		assertEquals(0, quiet.defaults & (Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND));
	}
}
