package com.fentabex.ringemail.ui.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.fentabex.pushclient.push.PushSummary;
import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.SignInTest;
import com.fentabex.ringemail.ui.desktop.DesktopActivity;
import com.fentabex.wl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServers;

/** The inbox from the desktop's Mail tile: order, marks, folders and filters. */
@RunWith(RobolectricTestRunner.class)
public class MailBrowseTest {

	private AppHost host;

	private FolderActivity folder;

	private String header() {
		return ((TextView) folder.findViewById(R.id.mail_main_header)).getText().toString();
	}

	private void waitForHeader(String expected) throws Exception {
		host.until(() -> expected.equals(header()));
	}

	private void keyword(String text) throws Exception {
		folder.onOptionsItemSelected(new RoboMenuItem(1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) AppHost.find(dialog.getWindow().getDecorView(), EditText.class);
		input.setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
	}

	@Test
	public void theInboxListsNewestFirstSwitchesFoldersAndFilters() throws Exception {
		StandInServers servers = AppHost.servers();
		host = new AppHost();
		DesktopActivity desktop = SignInTest.signInNewUser(host, "browser@example.com");
		AppHost.deliver(servers, "ann@example.com", "browser@example.com", "Alpha report", "a", "report.txt", "text/plain", "numbers");
		AppHost.deliver(servers, "bob@example.com", "browser@example.com", "Beta news", "b");
		AppHost.deliver(servers, "ann@example.com", "browser@example.com", "Gamma", "c");
		AppHost.deliverAs(servers, "usr", "news@example.com", "browser@example.com", "Feed item", "f");
		AppHost.deliverAs(servers, "sys", "admin@example.com", "browser@example.com", "Admin item", "s");

		GridView tiles = (GridView) AppHost.find(desktop.getWindow().getDecorView(), GridView.class);
		tiles.performItemClick(null, 0, 0);
		folder = host.waitFor(FolderActivity.class, 20000);
		waitForHeader("Inbox (3/3)");
		PushSummary newest = (PushSummary) folder.getListAdapter().getItem(0);
		assertEquals("Gamma", newest.subject);
		assertEquals(1, ((PushSummary) folder.getListAdapter().getItem(2)).state_attachment);
		assertEquals(0, newest.state_attachment);

		keyword("beta");
		waitForHeader("(1) matches 'beta'");
		assertEquals("Beta news", ((PushSummary) folder.getListAdapter().getItem(0)).subject);

		keyword("");
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals("(1) matches 'beta'", header());

		folder.onOptionsItemSelected(new RoboMenuItem(3));
		waitForHeader("E-mails with attachment (1)");
		folder.onOptionsItemSelected(new RoboMenuItem(4));
		waitForHeader("Unread e-mails (3)");

		// the reader hands back its sender, and the folder lists that sender's mail
		folder.onOptionsItemSelected(new RoboMenuItem(201));
		waitForHeader("Inbox (3/3)");
		folder.getListView().performItemClick(null, 2, 0);
		ReaderActivity reader = host.waitFor(ReaderActivity.class, 20000);
		reader.findViewById(R.id.reader_from).performClick();
		waitForHeader("(2) e-mails from 'ann@example.com'");

		folder.onOptionsItemSelected(new RoboMenuItem(203));
		waitForHeader("Sent (0/0)");
		assertFalse(folder.isFinishing());

		// the Feeds and Admin tiles open their own folders
		String[][] folders = { { "Feed (1/1)", "Feed item" }, { "Admin (1/1)", "Admin item" } };
		for (int i = 0; i < folders.length; i++) {
			FolderActivity shown = folder;
			shown.finish();
			tiles.performItemClick(null, i + 1, 0);
			host.until(() -> host.top() instanceof FolderActivity && host.top() != shown);
			folder = (FolderActivity) host.top();
			waitForHeader(folders[i][0]);
			assertEquals(folders[i][1], ((PushSummary) folder.getListAdapter().getItem(0)).subject);
		}
	}
}
