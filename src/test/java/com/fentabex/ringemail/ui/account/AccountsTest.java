package com.fentabex.ringemail.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.SignInTest;
import com.fentabex.ringemail.ui.desktop.DesktopActivity;
import com.fentabex.wl.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServers;
import standin.StandInServers.Account;

/** The e-mail accounts the server fetches mail from: listed, added (auto and manual), edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	private AppHost host;


	private static void select(AccountEditorActivity editor, int spinner, int position) {
		Spinner view = (Spinner) editor.findViewById(spinner);
		view.setSelection(position);
		view.getOnItemSelectedListener().onItemSelected(view, null, position, position);
	}

	private static void type(AccountEditorActivity editor, int id, String text) {
		((EditText) editor.findViewById(id)).setText(text);
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Accepts the editor's notice, which closes it. */
	private void done(String message) throws Exception {
		host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(dialogMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor(AccountListActivity.class, 20000);
	}

	private void onRow(AccountListActivity list, int position, int action) {
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, 0));
		list.onContextItemSelected(menu.findItem(action));
	}

	@Test
	public void accountsAreAddedEditedAndDeletedOnTheServer() throws Exception {
		StandInServers servers = AppHost.servers();
		host = new AppHost();
		DesktopActivity desktop = SignInTest.signInNewUser(host, "multi@example.com");
		Account account = servers.accounts.get("multi@example.com");
		desktop.onOptionsItemSelected(new RoboMenuItem(702));
		AccountListActivity list = host.waitFor(AccountListActivity.class, 20000);
		host.until(() -> host.texts().contains("Hotmail <multi@example.com>"));

		list.onOptionsItemSelected(new RoboMenuItem(503));
		AccountEditorActivity auto = host.waitFor(AccountEditorActivity.class, 20000);
		auto.findViewById(R.id.account_next).performClick();
		assertEquals(auto.getString(R.string.RID_ACCOUNTS_EDIT_VALIDATION_SELECT_SERVER_TYPE), dialogMessage());
		select(auto, R.id.account_servtype, 2);
		auto.findViewById(R.id.account_next).performClick();
		assertEquals(auto.getString(R.string.RID_ACCOUNTS_EDIT_VALIDATION_INSERT_NAME), dialogMessage());
		type(auto, R.id.account_name, "Work");
		auto.findViewById(R.id.account_next).performClick();
		type(auto, R.id.account_email2, "work@corp.example");
		type(auto, R.id.account_password2, "secret");
		auto.findViewById(R.id.account_next).performClick();
		done(auto.getString(R.string.RID_ACCOUNTS_EDIT_NOTICE_ADDED_SUCESS));
		assertEquals("imapa", account.mailAccounts.get("work@corp.example").get("st"));

		list.onOptionsItemSelected(new RoboMenuItem(503));
		AccountEditorActivity manual = host.waitFor(AccountEditorActivity.class, 20000);
		select(manual, R.id.account_servtype, 3);
		type(manual, R.id.account_name, "Uni");
		manual.findViewById(R.id.account_next).performClick();
		type(manual, R.id.account_email, "me@uni.example");
		type(manual, R.id.account_password, "pw");
		// IMAP (SSL) first, then IMAP: the port follows to IMAP's
		select(manual, R.id.account_incomingType, 3);
		select(manual, R.id.account_incomingType, 2);
		type(manual, R.id.account_incomingName, "imap.uni.example");
		type(manual, R.id.account_outgoingName, "smtp.uni.example");
		select(manual, R.id.account_outgoingAuth, 2);
		type(manual, R.id.account_outgoingUsername, "me");
		type(manual, R.id.account_outgoingPassword, "smtp-pw");
		manual.findViewById(R.id.account_next).performClick();
		done(manual.getString(R.string.RID_ACCOUNTS_EDIT_NOTICE_ADDED_SUCESS));
		Map<String, String> uni = account.mailAccounts.get("me@uni.example");
		assertEquals("imap imap.uni.example 143", uni.get("st") + " " + uni.get("is") + " " + uni.get("ip"));
		assertEquals("pw smtp-pw", uni.get("ep") + " " + uni.get("pw"));
		host.until(() -> host.texts().contains("Work <work@corp.example>") && host.texts().contains("Uni <me@uni.example>"));

		onRow(list, 1, 504);
		AccountEditorActivity edit = host.waitFor(AccountEditorActivity.class, 20000);
		edit.findViewById(R.id.account_next).performClick();
		type(edit, R.id.account_name2, "Work Mail");
		type(edit, R.id.account_password2, "secret");
		edit.findViewById(R.id.account_next).performClick();
		done(edit.getString(R.string.RID_ACCOUNTS_EDIT_NOTICE_UPDATED_SUCESS));
		assertEquals("Work Mail", account.mailAccounts.get("work@corp.example").get("an"));
		host.until(() -> host.texts().contains("Work Mail <work@corp.example>"));

		onRow(list, 2, 502);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.until(() -> !account.mailAccounts.containsKey("me@uni.example") && !host.texts().contains("Uni <me@uni.example>"));
		assertEquals(2, account.mailAccounts.size());
	}
}
