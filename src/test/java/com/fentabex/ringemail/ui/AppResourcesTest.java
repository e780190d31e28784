package com.fentabex.ringemail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.fentabex.ringemail.WindowsLivePushMail;
import com.fentabex.ringemail.ui.desktop.DesktopActivity;
import com.fentabex.ringemail.ui.splash.SplashActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own manifest and resources load: the splash shows its layout, the desktop its tiles. */
@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

	@Test
	public void splashShowsItsLayoutUnderTheAppsManifest() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof WindowsLivePushMail);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(texts(splash.getWindow().getDecorView()).contains("WL Push Mail"));
	}

	@Test
	public void desktopShowsItsTiles() {
		Activity desktop = Robolectric.buildActivity(DesktopActivity.class).setup().get();
		GridView grid = (GridView) find(desktop.getWindow().getDecorView(), GridView.class);
		assertNotNull(grid);
		List<String> tiles = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			tiles.add(((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString());
		}
		assertEquals("[Mail, Feeds, Admin, Contact]", tiles.toString());
	}

	static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view instanceof TextView) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	static View find(View view, Class<?> type) {
		if (type.isInstance(view)) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}
}
