package com.fentabex.ringemail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.desktop.DesktopActivity;
import com.fentabex.ringemail.ui.laac.MenuHandler;
import com.fentabex.ringemail.ui.laac.SharedPreferencesManager;
import com.fentabex.ringemail.ui.login.SignInActivity;
import com.fentabex.wl.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServers;

/** From the launcher to the desktop: splash, push service, sign-in, LoginLoading, the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	public static SignInActivity signIn(AppHost host, String email, String password) throws Exception {
		SignInActivity signIn = host.waitFor(SignInActivity.class, 20000);
		((EditText) signIn.findViewById(R.id.signin_email)).setText(email);
		((EditText) signIn.findViewById(R.id.signin_password)).setText(password);
		signIn.findViewById(R.id.signin_button).performClick();
		return signIn;
	}

	/** Signs a new user in from the launcher, accepting the terms, up to the desktop. */
	public static DesktopActivity signInNewUser(AppHost host, String email) throws Exception {
		host.launch();
		signIn(host, email, "secret");
		host.until(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return host.waitFor(DesktopActivity.class, 20000);
	}

	@Test
	public void aNewUserRegistersReachesTheDesktopLogsOutAndSignsInAgain() throws Exception {
		StandInServers servers = AppHost.servers();
		AppHost host = new AppHost();
		DesktopActivity desktop = signInNewUser(host, "new.user@example.com");
		assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("Mail", "Feeds", "Admin", "Contact")));
		assertNotNull(servers.accounts.get("new.user@example.com"));
		assertEquals(1, SharedPreferencesManager.getInt("toc.ok", 0));
		assertTrue(org.robolectric.Shadows.shadowOf(host.app).getBroadcastIntents().stream()
				.anyMatch(intent -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())));

		desktop.onOptionsItemSelected(new RoboMenuItem(MenuHandler.MENU_LOGOUT));
		assertTrue(desktop.isFinishing());
		// known now (OLD:), and the terms were accepted once
		signIn(host, "new.user@example.com", "secret");
		host.waitFor(DesktopActivity.class, 20000);
		assertEquals(1, servers.accounts.size());
		assertEquals(1, servers.accounts.get("new.user@example.com").alerts.get("mail")[0]);
	}
}
