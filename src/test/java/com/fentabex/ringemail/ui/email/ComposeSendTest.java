package com.fentabex.ringemail.ui.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.SignInTest;
import com.fentabex.ringemail.ui.contact.RecentContactActivity;
import com.fentabex.ringemail.ui.laac.SimpleFilebrowser;
import com.fentabex.wl.R;

import java.io.File;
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

/** Writing and sending: recipients from the recent list, a file from the SD card, the outbox, Sent. */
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
			composer.findViewById(R.id.composer_send).performClick();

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
	}
}
