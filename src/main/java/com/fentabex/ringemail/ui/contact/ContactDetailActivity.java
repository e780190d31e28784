package com.fentabex.ringemail.ui.contact;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.data.DataItem;
import com.fentabex.pushclient.data.DataService;
import com.fentabex.pushclient.pim.PIMContact;
import com.fentabex.pushclient.pim.PIMItem;
import com.fentabex.pushclient.sync.pim.PIMSyncHandler;
import com.fentabex.ringemail.ui.laac.DialogBuilder;
import com.fentabex.ringemail.ui.laac.IdIntent;
import com.fentabex.ringemail.ui.laac.MenuHandler;
import com.fentabex.ringemail.ui.laac.ReListActivity;
import com.fentabex.wl.R;

import java.util.ArrayList;

/**
 * One contact's fields; a number can be called or sent an SMS, an address mailed.
 */
public class ContactDetailActivity extends ReListActivity {

	private static final String[] LABELS = { "First name", "Last name", "Company", "E-mail", "Job title", "Mobile", "Home",
			"Office", "Office 2", "Fax", "Street", "City", "State", "Postal code", "Country", "Homepage", "IM", "Notes",
			"Birthday", "Anniversary" };

	private DataItem item;

	private PIMContact summary;

	/**
	 * The field key of each row shown.
	 */
	private final ArrayList<Integer> keys = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		summary = (PIMContact) ApplicationContext.getAttribute("temp.datasummary");
		item = (DataItem) ApplicationContext.getAttribute("temp.dataitem");
		ArrayList<String> rows = new ArrayList<String>();
		for (int key = PIMItem.EKEY_CONTACT_NAME; key <= PIMItem.EKEY_CONTACT_ANNIVERSARY; key++) {
			String value = item.get(key, "");
			if (value.trim().length() == 0) continue;
			keys.add(key);
			rows.add(LABELS[key - PIMItem.EKEY_CONTACT_NAME] + ": " + value);
		}
		setTitle(summary.toString());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int key = keys.get(position);
		final String value = item.get(key, "");
		if (key == PIMItem.EKEY_CONTACT_EMAILADDRESS) {
			startActivity(new Intent(IdIntent.COMPOSER_COMPOSE_TO).putExtra("recipient", value));
		} else if (key >= PIMItem.EKEY_CONTACT_NUMBER_MOBILE && key <= PIMItem.EKEY_CONTACT_NUMBER_FAX) {
			DialogBuilder.createListDialog(this, value, new CharSequence[] { "Call", "SMS" }, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivity(which == 0
							? new Intent(IdIntent.INTENT_ACTION_CALL, Uri.fromParts(IdIntent.INTENT_SCHEME_TEL, value, null))
							: new Intent(IdIntent.INTENT_ACTION_SENDTO, Uri.fromParts(IdIntent.INTENT_SCHEME_SMSTO, value, null)));
				}
			}).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuHandler.createMenu_ContactDetail(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case MenuHandler.ID_CONTACT_DETAIL_EDIT:
			startActivity(new Intent(this, ContactEditorActivity.class).putExtra("action", "edit"));
			finish();
			return true;
		case MenuHandler.ID_CONTACT_DETAIL_ADD:
			startActivity(new Intent(this, ContactEditorActivity.class));
			return true;
		case MenuHandler.ID_CONTACT_DETAIL_DELETE:
			DialogBuilder.createConfirmDialog(this, R.drawable.ic_dialog_info, getString(R.string.DIALOG_CONFIRM),
					getString(R.string.RID_PIM_CONTACT_DELETE_SELECTED), getString(R.string.DIALOG_YES), getString(R.string.DIALOG_NO),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which != DialogInterface.BUTTON_POSITIVE) return;
							DataService data_service = (DataService) ApplicationContext.getAttribute("service.data");
							data_service.delete(0, summary);
							PIMSyncHandler pim_sync = (PIMSyncHandler) ApplicationContext.getAttribute("handler.sync.pim");
							pim_sync.synchronize_to_server(0);
							finish();
						}
					}).show();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	public int invoke(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
		return 0;
	}
}
