package com.fentabex.ringemail.ui.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.SignInTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

/** Mail delivered on the server is pushed, filed, acknowledged and notified; the notification opens the folder. */
@RunWith(RobolectricTestRunner.class)
public class MailReceiveTest {

	@Test
	public void aDeliveredMailIsFiledInTheInboxWithANotificationThatOpensTheFolder() throws Exception {
		StandInServers servers = AppHost.servers();
		AppHost host = new AppHost();
		SignInTest.signInNewUser(host, "reader@example.com");
		assertEquals("delivered 1", AppHost.deliver(servers, "sender@example.com", "reader@example.com", "Hello there", "First mail"));

		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		long deadline = System.currentTimeMillis() + 20000;
		while (shadowOf(manager).getAllNotifications().isEmpty() && System.currentTimeMillis() < deadline) host.step();
		List<Notification> notifications = shadowOf(manager).getAllNotifications();
		assertEquals(1, notifications.size());
		assertEquals("Unread Email Notification", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("1 new mail messages", notifications.get(0).extras.getString(Notification.EXTRA_TEXT));
		assertTrue(servers.accounts.get("reader@example.com").mailbox.get(0).acked);

		notifications.get(0).contentIntent.send();
		FolderActivity folder = host.waitFor(FolderActivity.class, 20000);
		deadline = System.currentTimeMillis() + 20000;
		while (!host.texts().contains("Hello there") && System.currentTimeMillis() < deadline) host.step();
		assertTrue(host.texts().toString(), host.texts().containsAll(java.util.Arrays.asList("sender@example.com", "Hello there")));
		assertTrue(folder != null);
	}
}
