package com.fentabex.ringemail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.cli.Stream;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.desktop.DesktopActivity;
import com.fentabex.ringemail.ui.laac.MenuHandler;
import com.fentabex.ringemail.ui.laac.SharedPreferencesManager;
import com.fentabex.ringemail.ui.login.SignInActivity;
import com.fentabex.wl.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

	/** Signs a new user in from the launcher (or the sign-in screen shown), accepting the terms, up to the desktop. */
	public static DesktopActivity signInNewUser(AppHost host, String email) throws Exception {
		if (host.top() == null) host.launch();
		signIn(host, email, "secret");
		host.until(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog && ShadowAlertDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return host.waitFor(DesktopActivity.class, 20000);
	}

	/**
	 * Chooses Logout as soon as the desktop shows; a request for the stream after it, as a sync's next
	 * one makes, starts the session again, which stops for want of a login: no login reaches the stand-in.
	 */
	private static void logOutAndRequestTheStream(AppHost host, StandInServers servers, DesktopActivity desktop, String email) throws Exception {
		desktop.onOptionsItemSelected(new RoboMenuItem(MenuHandler.MENU_LOGOUT));
		assertTrue(desktop.isFinishing());
		int logins = servers.accounts.get(email).logins.get();
		PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
		List<Integer> states = new CopyOnWriteArrayList<Integer>();
		service.add_listener((msg, n1, n2, n3, o1, o2, o3) -> {
			if (msg == 900002 && n1 == PushClientService.EVENT_SESSION_STATE) states.add(n2);
			return 0;
		});
		service.stream.requestStreamStatus();
		host.until(() -> states.contains(10) && service.stream.get_session_state() == Stream.SESSION_STATE_STOPPING
				&& servers.push.sessions.isEmpty());
		assertEquals(logins, servers.accounts.get(email).logins.get());
	}

	@Test
	public void newUsersRegisterRejectOrAcceptTheTermsReachTheDesktopLogOutForGoodAndSignInAgain() throws Exception {
		StandInServers servers = AppHost.servers();
		AppHost host = new AppHost().launch();

		// rejecting the terms goes back to the sign-in screen, and they are asked for again
		SignInActivity refused = signIn(host, "new.user@example.com", "secret");
		host.until(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog && ShadowAlertDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(refused, host.waitFor(SignInActivity.class, 20000));
		assertEquals(0, SharedPreferencesManager.getInt("toc.ok", 0));

		DesktopActivity desktop = signInNewUser(host, "new.user@example.com");
		assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("Mail", "Feeds", "Admin", "Contact")));
		assertNotNull(servers.accounts.get("new.user@example.com"));
		assertEquals(1, SharedPreferencesManager.getInt("toc.ok", 0));
		assertTrue(org.robolectric.Shadows.shadowOf(host.app).getBroadcastIntents().stream()
				.anyMatch(intent -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())));
		logOutAndRequestTheStream(host, servers, desktop, "new.user@example.com");

		// a second account, and then the same again: known now (OLD:), and its terms were accepted once
		logOutAndRequestTheStream(host, servers, signInNewUser(host, "second.user@example.com"), "second.user@example.com");
		signIn(host, "second.user@example.com", "secret");
		host.waitFor(DesktopActivity.class, 20000);
		host.until(() -> servers.push.sessions.size() == 1);
		assertEquals(2, servers.accounts.size());
		assertEquals(1, servers.accounts.get("second.user@example.com").alerts.get("mail")[0]);
	}
}
