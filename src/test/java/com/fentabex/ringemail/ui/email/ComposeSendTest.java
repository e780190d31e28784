package com.fentabex.ringemail.ui.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.data.DataList;
import com.fentabex.pushclient.data.DataService;
import com.fentabex.pushclient.locator.RecipientLocator;
import com.fentabex.pushclient.mailer.Mailer;
import com.fentabex.pushclient.struct.PhoneInfo;
import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.SignInTest;
import com.fentabex.ringemail.ui.contact.ContactLookupActivity;
import com.fentabex.ringemail.ui.contact.RecentContactActivity;
import com.fentabex.ringemail.ui.laac.SimpleFilebrowser;
import com.fentabex.wl.R;
import com.syvino.mobile.lang.Dispatchables;
import com.syvino.mobile.util.FastList;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Mail;
import standin.StandInServers;
import standin.StandInServers.Account;

/** Writing and sending: recipients from the recent list or the contacts, a file from the SD card, the outbox, Sent. */
@RunWith(RobolectricTestRunner.class)
public class ComposeSendTest {

	private AppHost host;


	private ComposerActivity compose(String to, String subject, String body) throws Exception {
		host.app.startActivity(new Intent("com.fentabex.wl.WL_COMPOSER_COMPOSE").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		ComposerActivity composer = host.waitFor(ComposerActivity.class, 20000);
		((EditText) composer.findViewById(R.id.composer_to)).setText(to);
		((EditText) composer.findViewById(R.id.composer_subject)).setText(subject);
		((EditText) composer.findViewById(R.id.composer_body)).setText(body);
		return composer;
	}

	@Test
	public void aMailWithAPickedRecipientAndAFileReachesBothInboxesAndLandsInSent() throws Exception {
		StandInServers servers = AppHost.servers();
		host = new AppHost();
		SignInTest.signInNewUser(host, "author@example.com");
		Account second = servers.register("second@example.com");
		Account self = servers.accounts.get("author@example.com");

		ComposerActivity bad = compose("not an address@", "Oops", "x");
		bad.findViewById(R.id.composer_send).performClick();
		assertEquals(bad.getString(R.string.RID_COMPOSER_UI_INVALID_RECIPIENT), ShadowToast.getTextOfLatestToast());
		assertTrue(!bad.isFinishing());
		bad.finish();

		compose("second@example.com", "First", "hello").findViewById(R.id.composer_send).performClick();
		host.until(() -> second.mailbox.size() == 1);
		assertEquals("hello", second.mailbox.get(0).body);

		File sdcard = new File("/sdcard");
		sdcard.mkdirs();
		File file = new File(sdcard, "wl-test-report.txt");
		Files.write(file.toPath(), "quarterly numbers".getBytes("UTF-8"));
		try {
			ComposerActivity composer = compose("author@example.com", "Report", "see attached");
			composer.findViewById(R.id.composer_pick).performClick();
			RecentContactActivity recent = host.waitFor(RecentContactActivity.class, 20000);
			host.until(() -> recent.getListAdapter().getCount() == 1);
			ListView list = recent.getListView();
			list.performItemClick(null, 0, 0);
			recent.findViewById(R.id.btn_add).performClick();
			host.waitFor(ComposerActivity.class, 20000);
			assertEquals("author@example.com, second@example.com", ((EditText) composer.findViewById(R.id.composer_to)).getText().toString());

			composer.onOptionsItemSelected(new RoboMenuItem(1101));
			SimpleFilebrowser browser = host.waitFor(SimpleFilebrowser.class, 20000);
			int position = -1;
			for (int i = 0; i < browser.getListAdapter().getCount(); i++) {
				android.view.View row = browser.getListAdapter().getView(i, null, browser.getListView());
				if (((android.widget.TextView) row.findViewById(R.id.file_name)).getText().toString().equals("wl-test-report.txt")) position = i;
			}
			browser.getListView().performItemClick(null, position, 0);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.waitFor(ComposerActivity.class, 20000);
			assertTrue(host.texts().toString(), host.texts().toString().contains("wl-test-report.txt"));
			// a failed upload keeps the mail in the outbox, and the mailer's next start sends it whole
			servers.failingUploads.set(1);
			composer.findViewById(R.id.composer_send).performClick();
			host.until(() -> servers.failingUploads.get() == 0);
			((Mailer) ApplicationContext.getAttribute("service.mailer")).start();

			host.until(() -> second.mailbox.size() == 2 && self.mailbox.size() == 1);
		} finally {
			file.delete();
		}
		for (Mail mail : new Mail[] { second.mailbox.get(1), self.mailbox.get(0) }) {
			assertEquals("Report", mail.subject);
			assertEquals("wl-test-report.txt", mail.attachments.get(0).name);
			assertEquals("quarterly numbers", new String(mail.attachments.get(0).data, "UTF-8"));
		}
		host.app.startActivity(new Intent("com.fentabex.wl.WL_MAIL_VIEW").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		FolderActivity folder = host.waitFor(FolderActivity.class, 20000);
		folder.onOptionsItemSelected(new RoboMenuItem(203));
		host.until(() -> "Sent (0/2)".equals(((android.widget.TextView) folder.findViewById(R.id.mail_main_header)).getText().toString()));

		// two mails sent at once go out once each
		ComposerActivity third = compose("second@example.com", "Third", "3");
		ComposerActivity fourth = compose("second@example.com", "Fourth", "4");
		fourth.findViewById(R.id.composer_send).performClick();
		third.findViewById(R.id.composer_send).performClick();
		host.waitFor(FolderActivity.class, 20000);
		host.until(() -> "Sent (0/4)".equals(((android.widget.TextView) folder.findViewById(R.id.mail_main_header)).getText().toString()));
		assertEquals(4, second.mailbox.size());

		// a group's recent list keeps a record of its own
		RecipientLocator recipients = (RecipientLocator) ApplicationContext.getAttribute("locator.recipient");
		FastList group = new FastList();
		group.addElement(new PhoneInfo("Team", "5550199"));
		recipients.add_recent(group, RecipientLocator.RECENT_GROUP);
		recipients.close(RecipientLocator.RECENT_GROUP);
		FastList[] recent = new FastList[1];
		recipients.get_recent((msg, n1, n2, n3, o1, o2, o3) -> {
			recent[0] = (FastList) o1;
			return 0;
		}, 1, 0, RecipientLocator.RECENT_GROUP);
		host.until(() -> recent[0] != null && recent[0].size() == 1 && "Team".equals(((PhoneInfo) recent[0].elementAt(0)).name));

		// the contacts lookup hears its list's changes only while it is open
		compose("", "Fifth", "5").findViewById(R.id.composer_pick).performClick();
		host.waitFor(RecentContactActivity.class, 20000).findViewById(R.id.contact_browse_ringemailcontact).performClick();
		ContactLookupActivity lookup = host.waitFor(ContactLookupActivity.class, 20000);
		DataList[] contacts = new DataList[1];
		((DataService) ApplicationContext.getAttribute("service.data")).load(0, (msg, n1, n2, n3, o1, o2, o3) -> {
			if (n1 == 103) contacts[0] = (DataList) o1;
			return 0;
		});
		Field targets = Dispatchables.class.getDeclaredField("dispatchables");
		targets.setAccessible(true);
		host.until(() -> contacts[0] != null && listening(targets, contacts[0], lookup));
		lookup.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		host.destroy(lookup);
		assertTrue(!listening(targets, contacts[0], lookup));
	}

	private static boolean listening(Field targets, DataList list, Object target) {
		try {
			return ((java.util.Vector<?>) targets.get(list.dispatchables)).contains(target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}
}
