package com.fentabex.ringemail.ui.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.PageLoadingWebView;
import com.fentabex.ringemail.ui.SignInTest;
import com.fentabex.ringemail.ui.desktop.DesktopActivity;
import com.fentabex.ringemail.ui.email.FolderActivity;
import com.fentabex.ringemail.ui.laac.MenuHandler;
import com.fentabex.ringemail.ui.laac.SharedID;
import com.fentabex.ringemail.ui.laac.SharedPreferencesManager;
import com.fentabex.wl.R;
import com.google.android.gms.ads.AdView;
import com.raltavik.pixelad.AdControl;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServers;
import standin.StandInServers.Account;

/** The banner on the list screens: the pixel ad in Hong Kong, AdMob elsewhere, whatever purchase time is stored. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingWebView.class)
public class BannerAdsTest {

	private AppHost host;


	private View banner(Class<?> type) throws Exception {
		host.app.startActivity(new Intent("com.fentabex.wl.WL_MAIL_VIEW").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		FolderActivity folder = host.waitFor(FolderActivity.class, 20000);
		for (int i = 0; i < 20; i++) host.step();
		View found = AppHost.find(folder.findViewById(R.id.RootView), type);
		folder.finish();
		host.step();
		return found;
	}

	private DesktopActivity again(DesktopActivity desktop) throws Exception {
		desktop.onOptionsItemSelected(new RoboMenuItem(MenuHandler.MENU_LOGOUT));
		SignInTest.signIn(host, "viewer@example.com", "secret");
		return host.waitFor(DesktopActivity.class, 30000);
	}

	@Test
	public void thePixelAdShowsInHongKongAndAdMobElsewhere() throws Exception {
		StandInServers servers = AppHost.servers();
		Account account = servers.register("viewer@example.com");
		account.plugins = "0,0,0,0,0,1";
		account.region = "HK";
		host = new AppHost();
		DesktopActivity desktop = SignInTest.signInNewUser(host, "viewer@example.com");

		AdControl pixel = (AdControl) banner(AdControl.class);
		assertNotNull(pixel);
		host.until(() -> servers.adHits.contains("/track/view"));
		pixel.performClick();
		host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog browser = ShadowDialog.getLatestDialog();
		WebView page = (WebView) AppHost.find(browser.getWindow().getDecorView(), WebView.class);
		assertEquals(servers.http.base() + "/landing?sid=wl-banner", shadowOf(page).getLastLoadedUrl());
		host.until(() -> servers.adHits.contains("/track/click"));
		browser.dismiss();

		account.region = "SG";
		desktop = again(desktop);
		assertNotNull(banner(AdView.class));

		// a stored purchase time turns no banner off after a boot sign-in
		SharedPreferencesManager.putLong(SharedID.ADFREE_PURCHASED, System.currentTimeMillis());
		desktop.onOptionsItemSelected(new RoboMenuItem(MenuHandler.MENU_LOGOUT));
		host.until(() -> servers.push.sessions.isEmpty());
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
		host.until(() -> servers.push.sessions.size() == 1 && servers.push.sessions.get(0).sid != null);
		assertNotNull(banner(AdView.class));
	}
}
