package com.fentabex.ringemail.ui.email;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.handler.ContentHandler;
import com.fentabex.pushclient.push.Attachment;
import com.fentabex.pushclient.push.PushItem;
import com.fentabex.pushclient.push.PushItemService;
import com.fentabex.pushclient.push.PushSummary;
import com.fentabex.ringemail.ui.laac.DialogBuilder;
import com.fentabex.ringemail.ui.laac.MenuHandler;
import com.fentabex.ringemail.ui.laac.ReActivity;
import com.fentabex.ringemail.ui.laac.StringResource;
import com.fentabex.wl.R;
import com.syvino.mobile.util.DateFormat;
import com.syvino.mobile.util.TextFormat;

/**
 * Shows one mail of a folder: sender, recipients, date, subject and body; reading it marks it
 * read. Tapping the sender, the account or the subject returns to the folder filtered by it.
 */
public class ReaderActivity extends ReActivity {

	private static final int USER_READMORE = 1;

	private PushItem item;

	private PushSummary summary;

	private TextView body;

	private View readMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isServiceUp()) return;
		setContentView(R.layout.mail_reader);
		handleAdsBanner(R.id.RootView);

		item = (PushItem) ApplicationContext.getAttribute("push.item");
		PushItemService service = (PushItemService) ApplicationContext.getAttribute("service.push");
		summary = item.summary != null ? item.summary : service.find(item.get(1002, 0), item.get(1007, ""));

		final String sender = ReaderHelper.makeFrom(item.get(1009, ""), item.get(1008, ""));
		show(R.id.reader_from, sender, 5, item.get(1009, ""));
		String to = item.get(2003, "");
		String cc = item.get(2004, "");
		show(R.id.reader_to, (to.length() > 0 ? StringResource.RID_COMPOSER_INFO_HEADER_TO + to : "")
				+ (cc.length() > 0 ? "\n" + StringResource.RID_COMPOSER_INFO_HEADER_CC + cc : ""), 0, null);
		show(R.id.reader_account, item.get(2009, ""), 2, item.get(2009, ""));
		show(R.id.reader_date, DateFormat.format(2, item.get(1010, 0L)), 0, null);
		show(R.id.reader_subject, item.get(1012, ""), 6, item.get(1012, ""));
		body = (TextView) findViewById(R.id.reader_body);
		body.setText(item.get(1013, ""));

		readMore = findViewById(R.id.reader_read_more);
		((TextView) readMore).setText(StringResource.RID_READER_UI_READ_MORE);
		readMore.setVisibility(item.get(1006, 0) != 0 ? View.VISIBLE : View.GONE);
		readMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ContentHandler handler = (ContentHandler) ApplicationContext.getAttribute(ContentHandler.CONTEXT);
				handler.request_cmr_readmore(ReaderActivity.this, 900002, USER_READMORE, item);
			}
		});

		Attachment[] attachments = Attachment.parse(item);
		TextView files = (TextView) findViewById(R.id.reader_attachments);
		files.setVisibility(attachments.length > 0 ? View.VISIBLE : View.GONE);
		files.setText(StringResource.RID_READER_UI_ATTACHMENT_TITLE + ": "
				+ TextFormat.format(StringResource.RID_READER_UI_ATTACHMENT, null, TextFormat.makeSize(item.get(2007, 0)), String.valueOf(attachments.length)));
		files.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ApplicationContext.setAttribute("temp.pushitem", item);
				startActivity(new Intent(ReaderActivity.this, AttachmentLister.class));
			}
		});

		View html = findViewById(R.id.reader_html);
		html.setVisibility(item.get(1016, "").length() > 0 ? View.VISIBLE : View.GONE);
		html.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ApplicationContext.setAttribute("htmlItem", item);
				startActivity(new Intent(ReaderActivity.this, ReaderHtmlActivity.class));
			}
		});

		if (summary != null && summary.state_read == PushSummary.STATE_READ_NO) service.update(summary, 1);
	}

	/**
	 * Shows a header line; with a result code, tapping it returns to the folder filtered by text.
	 */
	private void show(int id, String value, final int resultCode, final String text) {
		TextView view = (TextView) findViewById(id);
		view.setText(value);
		view.setVisibility(value.length() > 0 ? View.VISIBLE : View.GONE);
		if (resultCode == 0) return;
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(resultCode, new Intent().putExtra("text", text));
				finish();
			}
		});
	}

	private int folder() {
		return summary != null ? summary.type : item.get(1002, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuHandler.createMenu_Reader(folder(), menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		final PushItemService service = (PushItemService) ApplicationContext.getAttribute("service.push");
		switch (menuItem.getItemId()) {
		case MenuHandler.ID_COMPOSE:
			startActivity(new Intent("com.fentabex.wl.WL_COMPOSER_COMPOSE"));
			return true;
		case MenuHandler.ID_REPLY:
			return compose("com.fentabex.wl.WL_COMPOSER_REPLY");
		case MenuHandler.ID_REPLY_ALL:
			return compose("com.fentabex.wl.WL_COMPOSER_REPLY_ALL");
		case MenuHandler.ID_FORWARD:
			return compose("com.fentabex.wl.WL_COMPOSER_FORWARD");
		case MenuHandler.ID_DELETE:
			DialogBuilder.createConfirmDialog(this, R.drawable.ic_dialog_info, getString(R.string.RID_COMMON_DELETE),
					getString(R.string.RID_FOLDER_UI_CONFIRM_DELETE_ITEM), getString(R.string.DIALOG_YES), getString(R.string.DIALOG_NO),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which != DialogInterface.BUTTON_POSITIVE) return;
							if (folder() == 0 || folder() == 6) service.move(summary, 7);
							else service.delete(summary);
							finish();
						}
					}).show();
			return true;
		case MenuHandler.ID_MARK_AS_SPAM:
			service.tag(summary, 4);
			service.delete(summary);
			finish();
			return true;
		case MenuHandler.ID_MARK_AS_SAVED:
			service.tag(summary, 5);
			service.move(summary, 6);
			return true;
		case MenuHandler.ID_MARK_AS_READ:
			service.update(summary, 1);
			return true;
		case MenuHandler.ID_MARK_AS_UNREAD:
			service.update(summary, 0);
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	private boolean compose(String action) {
		ApplicationContext.setAttribute("push.item", item);
		startActivity(new Intent(action));
		return true;
	}

	/**
	 * The read-more answer arrives on the service's thread (900002) and is shown on the UI thread.
	 */
	public int invoke(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
		if (msg == 900002 && n1 == USER_READMORE) {
			sendToUIThread(90005, n1, n2, n3, o1, o2, o3);
		} else if (msg == 90005) {
			body.setText(item.get(1013, ""));
			readMore.setVisibility(item.get(1006, 0) != 0 ? View.VISIBLE : View.GONE);
		}
		return 0;
	}
}
