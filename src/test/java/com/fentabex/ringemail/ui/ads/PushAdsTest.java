package com.fentabex.ringemail.ui.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.push.ads.AdsLocator;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.pushclient.push.ads1_0.AdsContainerInfo;
import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.SignInTest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

/** Ads that come by push: a C2DM message with a click URL, and an ads item in the server's stream. */
@RunWith(RobolectricTestRunner.class)
public class PushAdsTest {

	private AppHost host;


	@Test
	public void aPushAdIsNotifiedAndAnInStreamAdIsStored() throws Exception {
		StandInServers servers = AppHost.servers();
		host = new AppHost();
		SignInTest.signInNewUser(host, "adreader@example.com");

		host.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(host.app.getPackageName())
				.addCategory(host.app.getPackageName()).putExtra("url_click", "http://advertiser.example/offer")
				.putExtra("url_image", servers.http.base() + "/banner.png"));
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.until(() -> shadowOf(manager).getNotification("tag", 50) != null);
		Notification ad = shadowOf(manager).getNotification("tag", 50);
		assertEquals("http://advertiser.example/offer", shadowOf(ad.contentIntent).getSavedIntent().getDataString());
		assertTrue(servers.adHits.contains("/banner.png"));

		PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
		List<Integer> heard = new CopyOnWriteArrayList<Integer>();
		service.add_listener((msg, n1, n2, n3, o1, o2, o3) -> {
			heard.add(n1);
			return 0;
		});
		servers.push.pushAds(servers.accounts.get("adreader@example.com"), "AD1", "http://advertiser.example/stream");
		host.until(() -> heard.contains(AdsLocator.MSG_ADS_ACQUIRED));
		AdsContainerInfo stored = new AdsContainerInfo();
		((AdsLocator) ApplicationContext.getAttribute(AdsLocator.CONTEXT_NAME)).get_ads(stored);
		host.until(() -> stored.ads != null && stored.ads.length == 1 && stored.ads[0] != null && stored.ads[0].url != null);
		assertEquals("http://advertiser.example/stream", stored.ads[0].url);
		assertTrue(stored.ads[0].image_id > 0);
	}
}
