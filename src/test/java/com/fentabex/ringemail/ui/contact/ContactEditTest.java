package com.fentabex.ringemail.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.SignInTest;
import com.fentabex.ringemail.ui.desktop.DesktopActivity;
import com.fentabex.ringemail.ui.email.ComposerActivity;
import com.fentabex.wl.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PimStore;
import standin.StandInServers;
import standin.StandInServers.Account;

/** Contacts made, viewed, edited, mailed and deleted on the phone; each change reaches the server, a refused one later. */
@RunWith(RobolectricTestRunner.class)
public class ContactEditTest {

	private AppHost host;


	private static void type(ContactEditorActivity editor, int id, String text) {
		((EditText) editor.findViewById(id)).setText(text);
	}

	@Test
	public void aContactIsAddedViewedEditedMailedAndDeletedOnThePhoneAndOnTheServer() throws Exception {
		StandInServers servers = AppHost.servers();
		host = new AppHost();
		DesktopActivity desktop = SignInTest.signInNewUser(host, "phone@example.com");
		Account account = servers.accounts.get("phone@example.com");
		Account friend = servers.register("friend@example.com");
		((GridView) AppHost.find(desktop.getWindow().getDecorView(), GridView.class)).performItemClick(null, 3, 0);
		ContactListActivity list = host.waitFor(ContactListActivity.class, 20000);

		list.findViewById(R.id.contact_add).performClick();
		ContactEditorActivity editor = host.waitFor(ContactEditorActivity.class, 20000);
		editor.onOptionsItemSelected(new RoboMenuItem(505));
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.RID_PIM_CONTACT_EDIT_MINIMAL_NAME), shadowMessage(refused));
		assertTrue(!editor.isFinishing());
		type(editor, R.id.contact_edit_first, "Amy");
		type(editor, R.id.contact_edit_last, "Adams");
		type(editor, R.id.contact_edit_email, "amy@example.com");
		type(editor, R.id.contact_edit_mobile, "5550100");
		editor.onOptionsItemSelected(new RoboMenuItem(505));
		host.until(() -> account.pim.live("contact").size() == 1 && host.texts().contains("Amy Adams"));
		PimStore.Item amy = account.pim.live("contact").values().iterator().next();
		assertEquals("Amy", amy.text("nm"));
		assertEquals("5550100", amy.text("mn"));

		list.getListView().performItemClick(null, 0, 0);
		ContactDetailActivity detail = host.waitFor(ContactDetailActivity.class, 20000);
		assertTrue(host.texts().toString(), host.texts().contains("E-mail: amy@example.com") && host.texts().contains("Mobile: 5550100"));
		detail.getListView().performItemClick(null, 3, 0);
		org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent call = org.robolectric.Shadows.shadowOf(host.app).peekNextStartedActivity();
		assertEquals("android.intent.action.CALL_PRIVILEGED tel:5550100", call.getAction() + " " + call.getData());
		detail.getListView().performItemClick(null, 2, 0);
		ComposerActivity mail = host.waitFor(ComposerActivity.class, 20000);
		assertEquals("amy@example.com", ((EditText) mail.findViewById(R.id.composer_to)).getText().toString());
		mail.finish();

		host.waitFor(ContactDetailActivity.class, 20000).onOptionsItemSelected(new RoboMenuItem(1102));
		ContactEditorActivity edit = host.waitFor(ContactEditorActivity.class, 20000);
		type(edit, R.id.contact_edit_last, "Archer");
		edit.onOptionsItemSelected(new RoboMenuItem(505));
		host.until(() -> "Archer".equals(amy.text("lm")) && host.texts().contains("Amy Archer"));

		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		list.onContextItemSelected(menu.findItem(103));
		ComposerActivity card = host.waitFor(ComposerActivity.class, 20000);
		((EditText) card.findViewById(R.id.composer_to)).setText("friend@example.com");
		card.findViewById(R.id.composer_send).performClick();
		host.until(() -> friend.mailbox.size() == 1);
		assertEquals("Amy Archer.vcf", friend.mailbox.get(0).attachments.get(0).name);
		String vcard = new String(friend.mailbox.get(0).attachments.get(0).data, "UTF-8");
		assertTrue(vcard, vcard.contains("EMAIL;INTERNET:amy@example.com") && vcard.contains("TEL;CELL:5550100"));

		// a deletion the server refuses is sent once and stays queued, and goes, still a deletion, with the next change
		servers.refusePimChanges = true;
		list.getListView().performItemClick(null, 0, 0);
		host.waitFor(ContactDetailActivity.class, 20000).onOptionsItemSelected(new RoboMenuItem(1104));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.until(() -> servers.refusedPimChanges.size() == 1 && host.top() == list && !host.texts().contains("Amy Archer"));
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) host.step();
		assertEquals(1, servers.refusedPimChanges.size());
		assertEquals(1, account.pim.live("contact").size());
		servers.refusePimChanges = false;
		list.findViewById(R.id.contact_add).performClick();
		ContactEditorActivity next = host.waitFor(ContactEditorActivity.class, 20000);
		type(next, R.id.contact_edit_first, "Bob");
		next.onOptionsItemSelected(new RoboMenuItem(505));
		host.until(() -> account.pim.live("contact").size() == 1 && "Bob".equals(account.pim.live("contact").values().iterator().next().text("nm")));
	}

	private static String shadowMessage(AlertDialog dialog) {
		return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
	}
}
