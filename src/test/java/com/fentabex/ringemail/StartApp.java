package com.fentabex.ringemail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fentabex.ringemail.ui.SignInTest;
import com.fentabex.ringemail.ui.desktop.DesktopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app with Robolectric as its host against the stand-in servers, signs in with the
 * account given as -Daccount=..., prints each screen it reaches and saves a screenshot of the last
 * (target/screenshot.png). The stand-in keeps its users in target/stand-in-users.txt, so a second
 * start with the same account finds it known. Not part of the test suite: README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.setProperty("standin.users", "target/stand-in-users.txt");
		AppHost.servers();
		AppHost host = new AppHost();
		host.onShow = (activity, texts) -> System.out.println("SCREEN " + activity.getClass().getSimpleName() + " " + texts);
		host.launch();
		SignInTest.signIn(host, System.getProperty("account", "alice@example.com"), System.getProperty("password", "secret"));
		long deadline = System.currentTimeMillis() + 30000;
		while (!(host.top() instanceof DesktopActivity) && System.currentTimeMillis() < deadline) {
			host.step();
			if (ShadowAlertDialog.getLatestDialog() instanceof AlertDialog && ShadowAlertDialog.getLatestDialog().isShowing()) {
				AlertDialog terms = (AlertDialog) ShadowAlertDialog.getLatestDialog();
				java.util.List<String> texts = new java.util.ArrayList<String>();
				AppHost.collect(terms.getWindow().getDecorView(), texts);
				System.out.println("SCREEN terms dialog " + texts + ", accepted");
				terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
		}
		Activity last = host.top();
		AppHost.savePicture(last.getWindow().getDecorView(), "target/screenshot.png");
		System.out.println("LAST " + last.getClass().getSimpleName() + ", screenshot target/screenshot.png");
	}
}
