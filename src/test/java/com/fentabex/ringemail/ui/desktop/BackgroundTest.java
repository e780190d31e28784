package com.fentabex.ringemail.ui.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.SignInTest;
import com.fentabex.ringemail.ui.laac.AlarmService;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

/**
 * The app in the background: the heartbeat alarm hibernates the stream and coming back reconnects
 * it; after a boot the service signs in by itself and mail raises its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	private AppHost host;


	@Test
	public void theStreamHibernatesInTheBackgroundAndTheServiceSignsInAtBoot() throws Exception {
		StandInServers servers = AppHost.servers();
		host = new AppHost();
		DesktopActivity desktop = SignInTest.signInNewUser(host, "night@example.com");
		PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
		host.until(() -> servers.push.sessions.size() == 1);

		// the user leaves the app: the desktop pauses with no screen of its own started
		host.pauseTop();
		host.fireAlarms(AlarmService.class);
		host.until(() -> servers.push.sessions.isEmpty() && service.stream.request_uplink_state() < 4);
		host.resumeTop();
		host.until(() -> servers.push.sessions.size() == 1 && service.stream.request_uplink_state() == 4);

		desktop.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(704));
		host.until(() -> servers.push.sessions.isEmpty());
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
		host.until(() -> servers.push.sessions.size() == 1 && servers.push.sessions.get(0).sid != null);

		AppHost.deliver(servers, "early@example.com", "night@example.com", "Good morning", "hi");
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.until(() -> shadowOf(manager).size() == 1);
		assertEquals(1, servers.accounts.get("night@example.com").mailbox.size());
	}
}
