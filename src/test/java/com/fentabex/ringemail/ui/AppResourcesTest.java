package com.fentabex.ringemail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;
import android.widget.TextView;

import com.fentabex.ringemail.AppHost;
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
		List<String> texts = new ArrayList<String>();
		AppHost.collect(splash.getWindow().getDecorView(), texts);
		assertTrue(texts.toString(), texts.contains("WL Push Mail"));
	}

	@Test
	public void desktopShowsItsTiles() {
		Activity desktop = Robolectric.buildActivity(DesktopActivity.class).setup().get();
		GridView grid = (GridView) AppHost.find(desktop.getWindow().getDecorView(), GridView.class);
		assertNotNull(grid);
		List<String> tiles = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			tiles.add(((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString());
		}
		assertEquals("[Mail, Feeds, Admin, Contact]", tiles.toString());
	}
}
