package com.fentabex.ringemail.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.account.AccountEditorActivity;
import com.fentabex.ringemail.ui.account.AccountListActivity;
import com.fentabex.ringemail.ui.contact.ContactEditorActivity;
import com.fentabex.ringemail.ui.contact.ContactListActivity;
import com.fentabex.ringemail.ui.contact.RecentContactActivity;
import com.fentabex.ringemail.ui.desktop.DesktopActivity;
import com.fentabex.ringemail.ui.email.AttachmentLister;
import com.fentabex.ringemail.ui.email.ComposerActivity;
import com.fentabex.ringemail.ui.email.FolderActivity;
import com.fentabex.ringemail.ui.email.ReaderActivity;
import com.fentabex.ringemail.ui.laac.MenuHandler;
import com.fentabex.ringemail.ui.login.SignInActivity;
import com.fentabex.wl.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServers;

/**
 * On a phone of 360 by 740 dp, the screens reached by touch from the start: every control and text the
 * code uses has a size, lies on the screen and is the one a touch on it reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {

	private AppHost host;

	private final List<String> faults = new ArrayList<String>();

	private static String name(View view) {
		int pkg = view.getId() >>> 24;
		return view.getClass().getSimpleName() + "#" + (pkg == 0x7f || pkg == 1 ? view.getResources().getResourceEntryName(view.getId()) : "");
	}

	/** The view a touch at the point reaches: the last drawn, deepest one there. */
	private static View hit(View view, int x, int y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		if (view.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) return null;
		if (view instanceof ViewGroup)
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				View found = hit(((ViewGroup) view).getChildAt(i), x, y);
				if (found != null) return found;
			}
		return view;
	}

	/** Whether a touch on the middle of the view reaches it (or a view inside it). */
	private static boolean reached(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		View top = hit(view.getRootView(), at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
		return top != null && within(top, view);
	}

	private static boolean within(View view, View outer) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) if (v == outer) return true;
		return false;
	}

	/** Checks and pictures a screen: the app's views that show something or take a touch. */
	private void look(String screen, View root) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		new java.io.File("target/walk").mkdirs();
		AppHost.savePicture(root, "target/walk/" + screen + ".png");
		System.out.println("SCREEN " + screen + " " + root.getWidth() + "x" + root.getHeight());
		check(screen, root, root);
	}

	private void check(String screen, View root, View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		int[] at = new int[2];
		view.getLocationInWindow(at);
		System.out.println("  " + name(view) + " " + at[0] + "," + at[1] + " " + view.getWidth() + "x" + view.getHeight()
				+ (view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : ""));
		boolean used = view.getId() >>> 24 == 0x7f || view instanceof AbsListView || view.isClickable();
		if (used) {
			boolean scrolled = false;
			for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent())
				scrolled |= p instanceof AbsListView || p instanceof android.widget.ScrollView;
			boolean onScreen = at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= root.getWidth() && at[1] + view.getHeight() <= root.getHeight();
			if (view.getWidth() == 0 || view.getHeight() == 0) faults.add(screen + ": " + name(view) + " is 0 px");
			else if (!onScreen && !scrolled) faults.add(screen + ": " + name(view) + " lies off the screen");
			else if (onScreen && !reached(view)) faults.add(screen + ": " + name(view) + " is covered");
			if (view instanceof android.widget.Button && ((TextView) view).getText().length() == 0) faults.add(screen + ": " + name(view) + " has no word");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) check(screen, root, ((ViewGroup) view).getChildAt(i));
	}

	/** A finger down and up on the middle of the view, through its window. */
	private void tap(View view) throws Exception {
		assertTrue(name(view) + " is not reached by a touch", view.getWidth() > 0 && view.getHeight() > 0 && reached(view));
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		View root = view.getRootView();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		host.step();
	}

	private void type(Activity activity, int id, String text) throws Exception {
		tap(activity.findViewById(id));
		((EditText) activity.findViewById(id)).setText(text);
	}

	private View screen(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	@Test
	public void everyScreenFromTheStartShowsItsControlsWhereATouchReachesThem() throws Exception {
		StandInServers servers = AppHost.servers();
		java.util.Map<String, String> contact = new java.util.HashMap<String, String>();
		contact.put("nm", "Zed");
		contact.put("lm", "Zulu with a name too long for one line of the list");
		contact.put("ea", "zed@example.com");
		contact.put("mn", "5550100");
		StandInServers.Account walker = servers.register("walker@example.com");
		walker.plugins = "0,0,0,0,0,1";
		servers.putPim(walker, "contact", "11111111-1111-3111-8111-111111111111", contact);
		host = new AppHost().launch();
		SignInActivity signIn = host.waitFor(SignInActivity.class, 20000);
		look("signin", screen(signIn));
		type(signIn, R.id.signin_email, "walker@example.com");
		type(signIn, R.id.signin_password, "secret");
		tap(signIn.findViewById(R.id.signin_button));
		host.until(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog && ShadowAlertDialog.getLatestDialog().isShowing());
		AlertDialog terms = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		look("terms", terms.getWindow().getDecorView());
		tap(terms.getButton(DialogInterface.BUTTON_POSITIVE));
		DesktopActivity desktop = host.waitFor(DesktopActivity.class, 20000);
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < 40; i++) body.append("line ").append(i).append(' ');
		AppHost.deliver(servers, "a.sender.with.a.long.address@example.com", "walker@example.com", "Report", body.toString(), "report.txt", "text/plain", "1 2 3");
		look("desktop", screen(desktop));

		GridView tiles = (GridView) AppHost.find(screen(desktop), GridView.class);
		tap(tiles.getChildAt(0));
		FolderActivity folder = host.waitFor(FolderActivity.class, 20000);
		host.until(() -> folder.getListView().getChildCount() > 0 && folder.getListAdapter().getItem(0) != null);
		look("folder", screen(folder));
		tap(folder.getListView().getChildAt(0));
		ReaderActivity reader = host.waitFor(ReaderActivity.class, 20000);
		look("reader", screen(reader));
		tap(reader.findViewById(R.id.reader_attachments));
		look("attachments", screen(host.waitFor(AttachmentLister.class, 20000)));
		host.top().finish();
		reader.finish();
		shadowOf(folder).clickMenuItem(101);
		ComposerActivity composer = host.waitFor(ComposerActivity.class, 20000);
		look("composer", screen(composer));
		tap(composer.findViewById(R.id.composer_pick));
		look("recent", screen(host.waitFor(RecentContactActivity.class, 20000)));
		host.top().finish();
		composer.finish();
		folder.finish();
		host.step();

		tap(tiles.getChildAt(3));
		ContactListActivity contacts = host.waitFor(ContactListActivity.class, 20000);
		host.until(() -> contacts.getListView().getChildCount() > 0);
		look("contacts", screen(contacts));
		tap(contacts.findViewById(R.id.contact_btn_search));
		tap(contacts.findViewById(R.id.contact_add));
		look("contact-editor", screen(host.waitFor(ContactEditorActivity.class, 20000)));
		host.top().finish();
		contacts.finish();
		host.step();

		shadowOf(desktop).clickMenuItem(MenuHandler.SETTING_ACCOUNT);
		AccountListActivity accounts = host.waitFor(AccountListActivity.class, 20000);
		host.until(() -> accounts.getListView().getChildCount() > 0);
		look("accounts", screen(accounts));
		shadowOf(accounts).clickMenuItem(MenuHandler.ID_ADD);
		look("account-editor", screen(host.waitFor(AccountEditorActivity.class, 20000)));
		host.top().finish();
		accounts.finish();
		host.step();

		shadowOf(desktop).clickMenuItem(MenuHandler.DESKTOP_ABOUT);
		look("about", ShadowAlertDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(String.join("\n", faults), faults.isEmpty());
	}
}
