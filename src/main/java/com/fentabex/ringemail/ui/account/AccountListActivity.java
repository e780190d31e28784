package com.fentabex.ringemail.ui.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.mail.handler.CCHandler;
import com.fentabex.pushclient.mail.handler.EmailConfiguration;
import com.fentabex.ringemail.ui.laac.DialogBuilder;
import com.fentabex.ringemail.ui.laac.IdIntent;
import com.fentabex.ringemail.ui.laac.MenuHandler;
import com.fentabex.ringemail.ui.laac.ReListActivity;
import com.fentabex.wl.R;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;

import java.util.ArrayList;

/**
 * The e-mail accounts the server fetches mail from: add, edit and delete them.
 */
public class AccountListActivity extends ReListActivity {

	private static final int USER_ACCOUNT_LIST = 1;
	private static final int USER_ACCOUNT_DELETED = 2;

	private ArrayAdapter<String> adapter;

	/**
	 * The server's account maps, in the order shown; empty until its list arrives.
	 */
	private FastList accounts = new FastList();

	private int selected;

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		FastList names = (FastList) ApplicationContext.getAttribute("service.info.accounts");
		if (names != null) for (int i = 0; i < names.size(); i++) adapter.add((String) names.elementAt(i));
		setListAdapter(adapter);
		registerForContextMenu(getListView());

		CCHandler handler = (CCHandler) ApplicationContext.getAttribute(CCHandler.CONTEXT);
		handler.request_ccr_email(this, 900002, USER_ACCOUNT_LIST);
		progressDialog = ProgressDialog.show(this, null, getString(R.string.UI_LOAD_PROGRESS_MSG));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// what the editor left after an add or an update
		for (String key : new String[] { "1230003", "1230004" }) {
			DataMap changed = (DataMap) ApplicationContext.getAttribute(key);
			if (changed == null) continue;
			ApplicationContext.setAttribute(key, null);
			int at = indexOf(changed.get(EmailConfiguration.EKEY_EMAIL_ADDRESS, ""));
			if (at < 0) accounts.addElement(changed);
			else accounts.setElementAt(changed, at);
			show();
		}
	}

	private int indexOf(String email) {
		for (int i = 0; i < accounts.size(); i++)
			if (email.equals(((DataMap) accounts.elementAt(i)).get(EmailConfiguration.EKEY_EMAIL_ADDRESS, ""))) return i;
		return -1;
	}

	private void show() {
		adapter.clear();
		for (int i = 0; i < accounts.size(); i++) {
			DataMap account = (DataMap) accounts.elementAt(i);
			adapter.add(account.get(EmailConfiguration.EKEY_ACCOUNT_NAME, "") + " <" + account.get(EmailConfiguration.EKEY_EMAIL_ADDRESS, "") + ">");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuHandler.createMenu_account(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MenuHandler.ID_ADD) {
			startActivity(new Intent(IdIntent.ACCOUNT_ADD));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		selected = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		if (selected < accounts.size()) MenuHandler.createContext_account_populated(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final DataMap account = (DataMap) accounts.elementAt(selected);
		switch (item.getItemId()) {
		case MenuHandler.ID_EDIT:
			account.set(EmailConfiguration.EKEY_EDIT, 1);
			ApplicationContext.setAttribute("temp.datamap", account);
			startActivity(new Intent(IdIntent.ACCOUNT_EDIT));
			return true;
		case MenuHandler.ID_DELETE:
			DialogBuilder.createConfirmDialog(this, R.drawable.ic_dialog_alert, getString(R.string.DIALOG_CONFIRM),
					getString(R.string.RID_FOLDER_UI_CONFIRM_DELETE_ITEM), getString(R.string.DIALOG_YES), getString(R.string.DIALOG_NO),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which != DialogInterface.BUTTON_POSITIVE) return;
							CCHandler handler = (CCHandler) ApplicationContext.getAttribute(CCHandler.CONTEXT);
							handler.update(AccountListActivity.this, 900002, USER_ACCOUNT_DELETED, EmailConfiguration.ACTION_DELETE,
									account.get(EmailConfiguration.EKEY_EMAIL_ADDRESS, ""), account);
							progressDialog = ProgressDialog.show(AccountListActivity.this, null, getString(R.string.RID_ACCOUNTS_UI_UPDATE_PROGRESS));
						}
					}).show();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * 900002 comes from CCHandler on its thread and is handed to the UI thread as 90005: the account
	 * list (n1 1, o1 the maps) or a delete's answer (n1 2, o1 the account, o2 the server's refusal, empty when done).
	 */
	public int invoke(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
		switch (msg) {
		case 900002:
			sendToUIThread(90005, n1, n2, n3, o1, o2, o3);
			break;
		case 90005:
			if (progressDialog != null) progressDialog.dismiss();
			progressDialog = null;
			if (n1 == USER_ACCOUNT_LIST && o1 instanceof FastList) {
				accounts = (FastList) o1;
				show();
			} else if (n1 == USER_ACCOUNT_DELETED) {
				if (o2 == null || ((String) o2).trim().length() == 0) {
					accounts.removeElement(o1);
					show();
				} else {
					DialogBuilder.createAlertDialog(this, R.drawable.ic_dialog_alert, getString(R.string.DIALOG_TITLE_ALERT),
							(String) o2, getString(R.string.DIALOG_OK)).show();
				}
			}
			break;
		}
		return 0;
	}
}
