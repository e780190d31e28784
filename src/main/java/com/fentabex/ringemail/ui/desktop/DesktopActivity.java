package com.fentabex.ringemail.ui.desktop;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.ringemail.ui.account.AccountListActivity;
import com.fentabex.ringemail.ui.contact.ContactListActivity;
import com.fentabex.ringemail.ui.laac.DialogBuilder;
import com.fentabex.ringemail.ui.laac.IdIntent;
import com.fentabex.ringemail.ui.laac.MenuHandler;
import com.fentabex.ringemail.ui.laac.ReActivity;
import com.fentabex.ringemail.ui.laac.StringResource;
import com.fentabex.wl.R;
import com.syvino.mobile.lang.Dispatchables;

import java.util.Arrays;

/**
 * The screen after sign-in: a grid of the app's screens and the connection state.
 */
public class DesktopActivity extends ReActivity {

	private static final int[][] TILES = {
		// text index in RID_DESKTOP_TEXT, thumbnail
		{ 0, R.drawable.ico_compose },
		{ 5, R.drawable.icon_xml },
		{ 10, R.drawable.ico_setting },
		{ 6, R.drawable.ico_about },
	};

	private TextView state;

	private GridItem[] items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		items = new GridItem[TILES.length];
		for (int i = 0; i < TILES.length; i++) {
			items[i] = new GridItem(TILES[i][0], BitmapFactory.decodeResource(getResources(), TILES[i][1]),
					StringResource.RID_DESKTOP_TEXT[TILES[i][0]], i);
		}
		Arrays.sort(items);

		GridView grid = new GridView(this);
		grid.setNumColumns(2);
		grid.setAdapter(new ArrayAdapter<GridItem>(this, android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tile = (TextView) super.getView(position, convertView, parent);
				tile.setText(items[position].caption);
				tile.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), items[position].thumb), null, null);
				return tile;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(items[position].itemId);
			}
		});

		state = new TextView(this);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(state);
		root.addView(grid);
		setContentView(root);

		Dispatchables dispatchables = (Dispatchables) ApplicationContext.getAttribute("android.dispatchables");
		if (dispatchables != null) dispatchables.add_dispatchable(this);

		String scheme = getIntent().getStringExtra("scheme");
		if (IdIntent.INTENT_SCHEME_MAILTO.equals(scheme)) {
			startActivity(new Intent(IdIntent.COMPOSER_COMPOSE_TO).putExtra("recipient", getIntent().getStringExtra("recipient")));
		} else if (IdIntent.INTENT_SCHEME_MAIL_LIST.equals(scheme)) {
			open(0);
		}
	}

	private void open(int item) {
		switch (item) {
		case 0: startActivity(new Intent(IdIntent.FOLDER_MAIL)); break;
		case 5: startActivity(new Intent(IdIntent.FOLDER_FEEDS)); break;
		case 10: startActivity(new Intent(IdIntent.FOLDER_ADMIN)); break;
		case 6: startActivity(new Intent(this, ContactListActivity.class)); break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showState();
	}

	private void showState() {
		PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
		int uplink = service == null ? 0 : service.stream.request_uplink_state();
		state.setText(StringResource.RID_DESKTOP_STATE[Math.max(0, Math.min(uplink, StringResource.RID_DESKTOP_STATE.length - 1))]);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuHandler.createMenu_Desktop(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MenuHandler.DESKTOP_ABOUT:
			DialogBuilder.createInformationDialog(this, R.drawable.ic_dialog_info, getString(R.string.RID_DESKTOP_UI_ABOUT),
					getString(R.string.app_name), getString(R.string.DIALOG_OK)).show();
			return true;
		case MenuHandler.SETTING_GENERAL:
			startActivity(new Intent(this, DesktopPreference.class));
			return true;
		case MenuHandler.SETTING_ACCOUNT:
			startActivity(new Intent(this, AccountListActivity.class));
			return true;
		case MenuHandler.MENU_LOGOUT:
			PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
			if (service != null) service.end();
			ApplicationContext.setAttribute("service.login", null);
			startActivity(new Intent(IdIntent.START_SIGNIN));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 111001: the profile picture changed; 111002: a notification came in. Both refresh the screen.
	 */
	public int invoke(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
		if (msg == 900002 && (n1 == 111001 || n1 == 111002)) sendToUIThread(90005, n1, n2, n3, o1, o2, o3);
		else if (msg == 90005) showState();
		return 0;
	}

	@Override
	public void onDestroy() {
		Dispatchables dispatchables = (Dispatchables) ApplicationContext.getAttribute("android.dispatchables");
		if (dispatchables != null) dispatchables.remove_dispatchable(this);
		super.onDestroy();
	}
}
