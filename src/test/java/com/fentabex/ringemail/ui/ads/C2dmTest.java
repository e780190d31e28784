package com.fentabex.ringemail.ui.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.SignInTest;
import com.fentabex.ringemail.ui.desktop.DesktopActivity;
import com.fentabex.ringemail.ui.laac.MenuHandler;
import com.fentabex.ringemail.ui.laac.SharedPreferencesManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import standin.StandInServers;
import standin.StandInServers.Account;

/**
 * C2DM push notifications: sign-in waits for the registration and stores its id, the stream
 * hibernates when the app is left and after a boot sign-in, and a C2DM message raises the mail
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
public class C2dmTest {

	private AppHost host;


	@Test
	public void theRegistrationIsStoredTheStreamHibernatesAndAMessageNotifies() throws Exception {
		StandInServers servers = AppHost.servers();
		AppHost.c2dmRegistration = "REG-42";
		host = new AppHost();
		DesktopActivity desktop = SignInTest.signInNewUser(host, "pushed@example.com");
		Account account = servers.accounts.get("pushed@example.com");
		assertEquals("REG-42", SharedPreferencesManager.getString("registration_id", ""));
		host.until(() -> servers.push.sessions.size() == 1);

		host.pauseTop();
		host.until(() -> servers.push.sessions.isEmpty());
		host.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(host.app.getPackageName())
				.addCategory(host.app.getPackageName()).putExtra("message", "1 new mail"));
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.until(() -> shadowOf(manager).getNotification(2123) != null);
		Notification mail = shadowOf(manager).getNotification(2123);
		assertEquals("com.fentabex.wl.WL_MAIL_VIEW", shadowOf(mail.contentIntent).getSavedIntent().getAction());
		host.resumeTop();
		host.until(() -> servers.push.sessions.size() == 1);

		desktop.onOptionsItemSelected(new RoboMenuItem(MenuHandler.MENU_LOGOUT));
		host.until(() -> servers.push.sessions.isEmpty());
		int before = account.logins.get();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
		host.until(() -> account.logins.get() == before + 1);
		host.until(() -> servers.push.sessions.isEmpty());
	}
}
