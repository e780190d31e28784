package com.raltavik.pixelad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.PageLoadingWebView;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServers;

/** The pixel-ad library's splash and image controls, as a host app uses them, against the stand-in's feeds; a tap on the image ad opens its landing page, which stays closed once closed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingWebView.class)
public class PixelAdControlsTest {

	private static void until(BooleanSupplier condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void theSplashAdShowsUntilSkippedAndTheImageAdShowsItsBanner() throws Exception {
		StandInServers servers = AppHost.servers();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout content = new LinearLayout(activity);
		activity.setContentView(content);

		SplashAdControl splash = new SplashAdControl(activity);
		content.addView(splash);
		splash.show("wl-splash");
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog shown = ShadowDialog.getLatestDialog();
		WebView page = (WebView) AppHost.find(shown.getWindow().getDecorView(), WebView.class);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(servers.http.base() + "/banner.png"));
		until(() -> servers.adHits.contains("/track/view"));
		((Button) AppHost.find(shown.getWindow().getDecorView(), Button.class)).performClick();
		assertTrue(!shown.isShowing());

		servers.adHits.clear();
		AdControl_ImageView image = new AdControl_ImageView(activity);
		content.addView(image);
		image.setSID("wl-image");
		ImageView banner = (ImageView) AppHost.find(image, ImageView.class);
		until(() -> banner.getDrawable() != null);
		until(() -> servers.adHits.contains("/track/view"));
		assertEquals("/banner.png", servers.adHits.get(0));
		assertTrue(image.isClickable());
		image.performClick();
		until(() -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog().isShowing());
		WebView landing = (WebView) AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		assertEquals(servers.http.base() + "/landing?sid=wl-image", shadowOf(landing).getLastLoadedUrl());

		// a closed browser stays closed while its page goes on loading, and the ad's worker thread ends once idle
		Dialog browser = ShadowDialog.getLatestDialog();
		browser.dismiss();
		landing.loadUrl(servers.http.base() + "/landing?sid=moved");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!browser.isShowing());
		Field worker = AdControl_ImageView.class.getDeclaredField("singleTp");
		worker.setAccessible(true);
		ThreadPoolExecutor executor = (ThreadPoolExecutor) worker.get(image);
		until(() -> executor.getPoolSize() == 0);
	}
}
