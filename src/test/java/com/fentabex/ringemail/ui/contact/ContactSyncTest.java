package com.fentabex.ringemail.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.GridView;

import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.SignInTest;
import com.fentabex.ringemail.ui.desktop.DesktopActivity;
import com.fentabex.wl.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;
import standin.StandInServers.Account;

/** Contacts kept on the server reach the phone's list at sign-in and when the server changes them; search finds by name. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

	private AppHost host;


	private static Map<String, String> contact(String first, String last, String email) {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("nm", first);
		fields.put("lm", last);
		fields.put("ea", email);
		return fields;
	}

	@Test
	public void theServersContactsShowAfterSignInFollowItsChangesAndSearchFindsByName() throws Exception {
		StandInServers servers = AppHost.servers();
		Account account = servers.register("owner@example.com");
		servers.putPim(account, "contact", "11111111-1111-3111-8111-111111111111", contact("Zed", "Zulu", "zed@example.com"));
		servers.putPim(account, "contact", "22222222-2222-3222-8222-222222222222", contact("Bea", "Brown", "bea@example.com"));
		host = new AppHost();
		DesktopActivity desktop = SignInTest.signInNewUser(host, "owner@example.com");

		((GridView) AppHost.find(desktop.getWindow().getDecorView(), GridView.class)).performItemClick(null, 3, 0);
		ContactListActivity list = host.waitFor(ContactListActivity.class, 20000);
		host.until(() -> host.texts().contains("Zed Zulu") && host.texts().contains("Bea Brown"));

		((EditText) list.findViewById(R.id.contact_search_box)).setText("zed");
		list.findViewById(R.id.contact_btn_search).performClick();
		host.until(() -> host.texts().contains("Contact 'zed' (1)") && !host.texts().contains("Bea Brown"));
		list.findViewById(R.id.contact_btn_clear).performClick();
		host.until(() -> host.texts().contains("Bea Brown"));

		servers.putPim(account, "contact", "11111111-1111-3111-8111-111111111111", contact("Zed", "Zimmer", "zed@example.com"));
		servers.deletePim(account, "contact", "22222222-2222-3222-8222-222222222222");
		servers.putPim(account, "contact", "33333333-3333-3333-8333-333333333333", contact("Cal", "Cole", "cal@example.com"));
		// the open list follows
		host.until(() -> host.top() == list && host.texts().contains("Zed Zimmer") && host.texts().contains("Cal Cole") && !host.texts().contains("Bea Brown"));
		assertEquals(2, account.pim.live("contact").size());
	}
}
