package com.fentabex.ringemail.ui.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fentabex.pushclient.mailer.SendMailHandler;
import com.fentabex.pushclient.push.PushItem;
import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.SignInTest;
import com.fentabex.wl.R;
import com.syvino.mobile.io.ByteBuffer;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import standin.Mail;
import standin.StandInServers;
import standin.StandInServers.Account;

/** A reply from the reader quotes the original and reaches its sender; a draft keeps its fields. */
@RunWith(RobolectricTestRunner.class)
public class ComposeReplyTest {

	private AppHost host;


	private static String field(ComposerActivity composer, int id) {
		return ((EditText) composer.findViewById(id)).getText().toString();
	}

	@Test
	public void aReplyQuotesTheOriginalAForwardKeepsItsFilesAndADraftKeepsItsFields() throws Exception {
		StandInServers servers = AppHost.servers();
		host = new AppHost();
		SignInTest.signInNewUser(host, "replier@example.com");
		Account asker = servers.register("asker@example.com");
		Account third = servers.register("third@example.com");
		AppHost.deliver(servers, "asker@example.com", "replier@example.com", "Question", "What time?", "a.txt", "text/plain", "one", "b.txt", "text/plain", "two");
		host.app.startActivity(new Intent("com.fentabex.wl.WL_MAIL_VIEW").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		FolderActivity folder = host.waitFor(FolderActivity.class, 20000);
		host.until(() -> folder.getListAdapter().getItem(0) != null);
		folder.getListView().performItemClick(null, 0, 0);
		ReaderActivity reader = host.waitFor(ReaderActivity.class, 20000);
		reader.onOptionsItemSelected(new RoboMenuItem(303));

		ComposerActivity reply = host.waitFor(ComposerActivity.class, 20000);
		assertEquals("asker@example.com", field(reply, R.id.composer_to));
		assertEquals("Re: Question", field(reply, R.id.composer_subject));
		((EditText) reply.findViewById(R.id.composer_body)).setText("Noon");
		reply.findViewById(R.id.composer_send).performClick();
		host.until(() -> asker.mailbox.size() == 1);
		Mail answer = asker.mailbox.get(0);
		assertEquals("Re: Question", answer.subject);
		assertEquals("replier@example.com", answer.from);
		assertTrue(answer.body, answer.body.startsWith("Noon") && answer.body.contains("> What time?"));

		// a forward lists the original's files and delivers both
		reader.onOptionsItemSelected(new RoboMenuItem(305));
		ComposerActivity forward = host.waitFor(ComposerActivity.class, 20000);
		assertTrue(host.texts().toString(), host.texts().toString().contains("a.txt") && host.texts().toString().contains("b.txt"));
		((EditText) forward.findViewById(R.id.composer_to)).setText("third@example.com");
		forward.findViewById(R.id.composer_send).performClick();
		host.until(() -> third.mailbox.size() == 1);
		assertEquals("Fw: Question", third.mailbox.get(0).subject);
		assertEquals("a.txt one b.txt two", third.mailbox.get(0).attachments.stream()
				.map(file -> file.name + " " + new String(file.data, java.nio.charset.StandardCharsets.UTF_8)).collect(java.util.stream.Collectors.joining(" ")));
		reader.finish();

		host.app.startActivity(new Intent("com.fentabex.wl.WL_COMPOSER_COMPOSE").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		ComposerActivity draft = host.waitFor(ComposerActivity.class, 20000);
		((EditText) draft.findViewById(R.id.composer_to)).setText("asker@example.com");
		((EditText) draft.findViewById(R.id.composer_cc)).setText("replier@example.com");
		((EditText) draft.findViewById(R.id.composer_subject)).setText("Plans");
		((EditText) draft.findViewById(R.id.composer_body)).setText("To be continued");
		draft.findViewById(R.id.composer_save).performClick();
		FolderActivity drafts = host.waitFor(FolderActivity.class, 20000);
		drafts.onOptionsItemSelected(new RoboMenuItem(202));
		host.until(() -> "Draft (0/1)".equals(((TextView) drafts.findViewById(R.id.mail_main_header)).getText().toString()));
		drafts.getListView().performItemClick(null, 0, 0);
		ComposerActivity reopened = host.waitFor(ComposerActivity.class, 20000);
		assertEquals("asker@example.com", field(reopened, R.id.composer_to));
		assertEquals("replier@example.com", field(reopened, R.id.composer_cc));
		assertEquals("Plans", field(reopened, R.id.composer_subject));
		assertEquals("To be continued", field(reopened, R.id.composer_body));
		assertEquals(1, asker.mailbox.size());
	}

	@Test
	public void aForwardThatKeepsNoneOfTheOriginalsFilesTellsTheServerToLeaveThemAllOut() throws Exception {
		PushItem forward = new PushItem();
		forward.set(7000, 4);
		forward.set(5000001, 2);
		ByteBuffer packet = SendMailHandler.create_mail("7", "8", forward);
		String mail = new String(packet.buffer, 0, packet.count, "UTF-8");
		assertTrue(mail, mail.startsWith("<qf") && mail.contains(" ra=\"0,1\""));
	}
}
