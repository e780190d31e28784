package com.fentabex.ringemail.ui.email;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.cli.structs.LoginInfo;
import com.fentabex.pushclient.locator.RecipientLocator;
import com.fentabex.pushclient.mailer.Mailer;
import com.fentabex.pushclient.pim.PIMContact;
import com.fentabex.pushclient.push.Attachment;
import com.fentabex.pushclient.push.PushItem;
import com.fentabex.pushclient.push.PushItemService;
import com.fentabex.pushclient.push.PushSummary;
import com.fentabex.pushclient.struct.ComposerInfo;
import com.fentabex.pushclient.struct.PIMAttachment;
import com.fentabex.pushclient.struct.RecipientEntry;
import com.fentabex.pushclient.struct.RecipientInfo;
import com.fentabex.ringemail.ui.contact.RecentContactActivity;
import com.fentabex.ringemail.ui.laac.IdIntent;
import com.fentabex.ringemail.ui.laac.MenuHandler;
import com.fentabex.ringemail.ui.laac.ReActivity;
import com.fentabex.ringemail.ui.laac.SimpleFilebrowser;
import com.fentabex.ringemail.ui.laac.StringResource;
import com.fentabex.wl.R;
import com.syvino.mobile.util.DateFormat;
import com.syvino.mobile.util.FastList;

/**
 * Writes a new mail, a reply, a reply to all or a forward, or edits a draft, and sends it through
 * the outbox or saves it in Drafts.
 */
public class ComposerActivity extends ReActivity {

	private static final int PICK_RECIPIENTS = 1;
	private static final int PICK_FILE = 2;

	private ComposerInfo info;

	/** The draft being edited, replaced when it is saved again or sent. */
	private PushSummary draft;

	private EditText to, cc, bcc, subject, body;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isServiceUp()) return;
		setContentView(R.layout.composer);
		handleAdsBanner(R.id.RootView);
		to = (EditText) findViewById(R.id.composer_to);
		cc = (EditText) findViewById(R.id.composer_cc);
		bcc = (EditText) findViewById(R.id.composer_bcc);
		subject = (EditText) findViewById(R.id.composer_subject);
		body = (EditText) findViewById(R.id.composer_body);

		info = new ComposerInfo(StringResource.RID_COMPOSER_UI_EDIT_LIST_TO, StringResource.RID_COMPOSER_UI_EDIT_LIST_CC,
				StringResource.RID_COMPOSER_UI_EDIT_LIST_BCC);
		// a new mail includes no original; create_from sets it for a reply, forward or draft
		info.data.set(401, 0);
		String action = getIntent().getAction();
		PushItem item = (PushItem) ApplicationContext.getAttribute("push.item");
		if (IdIntent.COMPOSER_REPLY.equals(action)) {
			info.create_from(item, ComposerInfo.TYPE_REPLY, StringResource.RID_COMPOSER_INFO_SUBJECT_REPLY, original(item));
		} else if (IdIntent.COMPOSER_REPLY_ALL.equals(action)) {
			info.create_from(item, ComposerInfo.TYPE_REPLY_ALL, StringResource.RID_COMPOSER_INFO_SUBJECT_REPLY, original(item));
		} else if (IdIntent.COMPOSER_FORWARD.equals(action)) {
			info.create_from(item, ComposerInfo.TYPE_FORWARD, "Fw: {0}", original(item));
			// the original's files go with it, counted for the ones left out (ra)
			Attachment[] originals = Attachment.parse(item);
			for (int i = 0; i < originals.length; i++) info.attachments.addElement(originals[i]);
			info.data.set(700, originals.length);
		} else if (IdIntent.COMPOSER_EDIT_DRAFT.equals(action)) {
			info.create_from(item, ComposerInfo.TYPE_LOAD_DRAFT, "{0}", "");
			draft = item.summary;
		} else if (IdIntent.COMPOSER_COMPOSE_TO.equals(action)) {
			info.parse(RecipientEntry.TYPE_TO, getIntent().getStringExtra("recipient"), "", false);
			info.update_recipients();
		} else if ("sendContact".equals(getIntent().getStringExtra("action"))) {
			PIMContact contact = (PIMContact) ApplicationContext.getAttribute("temp.datacontact");
			info.attachments.addElement(new PIMAttachment(0, contact.getSummary(), contact.unique_id.toString()));
		}
		if (info.data.get(100, "").length() == 0) {
			LoginInfo login = (LoginInfo) ApplicationContext.getAttribute("service.login");
			info.data.set(100, login.username);
		}
		to.setText(info.data.get(200, ""));
		cc.setText(info.data.get(201, ""));
		bcc.setText(info.data.get(202, ""));
		subject.setText(info.data.get(301, ""));
		body.setText(info.data.get(500, ""));
		showAttachments();

		findViewById(R.id.composer_pick).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(ComposerActivity.this, RecentContactActivity.class)
						.putExtra("type", RecentContactActivity.LOOKUP_TYPE_EMAIL)
						.putExtra("Selection type", RecentContactActivity.SELECTION_TYPE_MULTIPLE), PICK_RECIPIENTS);
			}
		});
		findViewById(R.id.composer_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				store(5, "outbox");
			}
		});
		findViewById(R.id.composer_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				store(3, "draft");
			}
		});
	}

	/** The quoted original of a reply or forward. */
	private static String original(PushItem item) {
		StringBuilder sb = new StringBuilder(StringResource.RID_COMPOSER_INFO_HEADER_TITLE).append('\n');
		sb.append(StringResource.RID_COMPOSER_INFO_HEADER_FROM).append(ReaderHelper.makeFrom(item.get(1009, ""), item.get(1008, ""))).append('\n');
		sb.append(StringResource.RID_COMPOSER_INFO_HEADER_DATE).append(DateFormat.format(2, item.get(1010, 0L))).append('\n');
		sb.append(StringResource.RID_COMPOSER_INFO_HEADER_TO).append(item.get(2003, "")).append('\n');
		if (item.get(2004, "").length() > 0) sb.append(StringResource.RID_COMPOSER_INFO_HEADER_CC).append(item.get(2004, "")).append('\n');
		sb.append(StringResource.RID_COMPOSER_INFO_HEADER_SUBJECT).append(item.get(1012, "")).append("\n\n");
		return sb.append(item.get(1013, "")).toString();
	}

	private void showAttachments() {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < info.attachments.size(); i++) {
			AttachmentFileItem file = new AttachmentFileItem(info.attachments.elementAt(i));
			names.append(file.name).append(" (").append(file.size_str).append(")\n");
		}
		((TextView) findViewById(R.id.composer_attachments)).setText(names.toString().trim());
	}

	/**
	 * Files the mail in the outbox (5), which the mailer then sends, or in Drafts (3). An address
	 * that does not parse keeps it here.
	 */
	private void store(int folder, String folder_name) {
		for (int i = info.recipients.size() - 1; i >= 0; i--) {
			if (!((RecipientEntry) info.recipients.elementAt(i)).flag_display_marker) info.recipients.removeElementAt(i);
		}
		boolean error = info.parse(RecipientEntry.TYPE_TO, to.getText().toString(), "", false);
		error |= info.parse(RecipientEntry.TYPE_CC, cc.getText().toString(), "", false);
		error |= info.parse(RecipientEntry.TYPE_BCC, bcc.getText().toString(), "", false);
		info.update_recipients();
		if (error) {
			Toast.makeText(this, getString(R.string.RID_COMPOSER_UI_INVALID_RECIPIENT), Toast.LENGTH_LONG).show();
			return;
		}
		if (folder == 5 && info.data.get(200, "").length() == 0) {
			Toast.makeText(this, getString(R.string.RID_FORM_VALIDATION_MISSING_FIELDS), Toast.LENGTH_LONG).show();
			return;
		}
		info.data.set(301, subject.getText().toString());
		info.data.set(500, body.getText().toString());

		PushItemService service = (PushItemService) ApplicationContext.getAttribute("service.push");
		if (draft != null) service.delete(draft);
		service.add(folder, info.create_summary(null, folder), info.create_item(null, folder_name, folder));
		if (folder == 5) {
			FastList sent_to = new FastList();
			for (int i = 0; i < info.recipients.size(); i++) {
				RecipientEntry entry = (RecipientEntry) info.recipients.elementAt(i);
				if (!entry.flag_display_marker) sent_to.addElement(entry.recipient);
			}
			((RecipientLocator) ApplicationContext.getAttribute("locator.recipient")).add_recent(sent_to, RecipientLocator.RECENT_MAIL);
			((Mailer) ApplicationContext.getAttribute("service.mailer")).start();
		}
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuHandler.createMenu_Composer_attachmentLister(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MenuHandler.ID_COMPOSER_ATTACHMENT_ADD) {
			startActivityForResult(new Intent(this, SimpleFilebrowser.class), PICK_FILE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_FILE && resultCode == SimpleFilebrowser.FILE_SELECTED) {
			info.attachments.addElement(new LocalAttachment(data.getStringExtra(SimpleFilebrowser.FILE_NAME),
					data.getStringExtra(SimpleFilebrowser.FILE_SIZE)));
			showAttachments();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// what a recipient picker left
		ContactHolder picked = (ContactHolder) ApplicationContext.getAttribute("temp-contact");
		if (picked == null) return;
		ApplicationContext.setAttribute("temp-contact", null);
		StringBuilder list = new StringBuilder(to.getText().toString().trim());
		for (ContactHolderItem contact : picked.data) {
			if (list.length() > 0) list.append(", ");
			list.append(new RecipientInfo(contact.name, contact.detail).get_display());
		}
		to.setText(list.toString());
	}

	public int invoke(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
		return 0;
	}
}
