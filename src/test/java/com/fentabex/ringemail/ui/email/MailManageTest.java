package com.fentabex.ringemail.ui.email;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.SignInTest;
import com.fentabex.wl.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServers;
import standin.StandInServers.Account;

/** Marking and deleting mail in the folder moves it there and reaches the server's mailbox as csu. */
@RunWith(RobolectricTestRunner.class)
public class MailManageTest {

	private AppHost host;

	private FolderActivity folder;


	private String header() {
		return ((TextView) folder.findViewById(R.id.mail_main_header)).getText().toString();
	}

	private void onRow(int position, int action) {
		onRow(folder, position, action);
	}

	private void onRow(FolderActivity folder, int position, int action) {
		ContextMenuBuilder menu = new ContextMenuBuilder(folder);
		folder.onCreateContextMenu(menu, folder.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, 0));
		folder.onContextItemSelected(menu.findItem(action));
	}

	private void deleteRow(int position) throws Exception {
		onRow(position, 502);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
	}

	@Test
	public void readUnreadSavedSpamAndDeleteReachTheServer() throws Exception {
		StandInServers servers = AppHost.servers();
		host = new AppHost();
		SignInTest.signInNewUser(host, "keeper@example.com");
		Account account = servers.accounts.get("keeper@example.com");
		AppHost.deliver(servers, "friend@example.com", "keeper@example.com", "Keep me", "keep");
		AppHost.deliver(servers, "spammer@example.com", "keeper@example.com", "Junk offer", "junk");
		AppHost.deliverAs(servers, "sys", "admin@example.com", "keeper@example.com", "Maintenance", "tonight");
		host.app.startActivity(new Intent("com.fentabex.wl.WL_MAIL_VIEW").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		folder = host.waitFor(FolderActivity.class, 20000);
		host.until(() -> header().equals("Inbox (2/2)"));

		folder.getListView().performItemClick(null, 1, 0);
		host.waitFor(ReaderActivity.class, 20000).finish();
		host.until(() -> "read".equals(account.mailbox.get(0).state));

		// a mail marked unread and an admin item deleted go out in one batch, each with its own type
		FolderActivity inbox = folder;
		host.app.startActivity(new Intent("com.fentabex.wl.WL_ADMIN_VIEW").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.until(() -> host.top() != inbox);
		folder = (FolderActivity) host.top();
		host.until(() -> header().equals("Admin (1/1)"));
		onRow(inbox, 1, 604);
		deleteRow(0);
		host.until(() -> "unread".equals(account.mailbox.get(0).state) && account.mailbox.size() == 2);
		folder.finish();
		folder = inbox;

		onRow(1, 602);
		host.until(() -> "save".equals(account.mailbox.get(0).state) && header().equals("Inbox (1/1)"));
		onRow(0, 601);
		host.until(() -> account.mailbox.size() == 1 && header().equals("Inbox (0/0)"));

		folder.onOptionsItemSelected(new RoboMenuItem(204));
		host.until(() -> header().equals("Saved (1/1)"));
		deleteRow(0);
		folder.onOptionsItemSelected(new RoboMenuItem(205));
		host.until(() -> header().equals("Deleted (1/1)"));
		deleteRow(0);
		host.until(() -> account.mailbox.isEmpty() && header().equals("Deleted (0/0)"));
	}
}
