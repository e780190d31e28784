/*
 * Intent action and extra keys shared by senders and BuzzcityPushAdsIntentService, which acts only
 * on ACTION_PUSH_ADS intents carrying the ID, layout and bitmap extras.
 */
package com.fentabex.pushads;

public interface BuzzcityPushAds {
	public static final String EXTRA_NOTIFICATION_LAYOUT_ID = "com.fentabex.pushads.EXTRA_NOTIFICATION_LAYOUT_ID";
	public static final String EXTRA_NOTIFICATION_ID = "com.fentabex.pushads.EXTRA_NOTIFICATION_ID";
	public static final String EXTRA_NOTIFICATION_TAG = "com.fentabex.pushads.EXTRA_NOTIFICATION_TAG";
	public static final String EXTRA_NOTIFICATION_PACKAGE_NAME = "com.fentabex.pushads.EXTRA_NOTIFICATION_PACKAGE_NAME";
	/**
	 * Optional: when absent, tapping the notification opens ADVERTISER_URL with ACTION_VIEW
	 * instead.
	 */
	public static final String EXTRA_NOTIFICATION_PENDING_INTENT = "com.fentabex.pushads.EXTRA_NOTIFICATION_PENDING_INTENT";
	public static final String EXTRA_NOTIFICATION_LAYOUT_BITMAP_ID = "com.fentabex.pushads.EXTRA_NOTIFICATION_LAYOUT_BITMAP_ID";
	public static final String EXTRA_NOTIFICATION_BANNER_URL = "com.fentabex.pushads.EXTRA_NOTIFICATION_BANNER_URL";
	public static final String EXTRA_NOTIFICATION_ADVERTISER_URL = "com.fentabex.pushads.EXTRA_NOTIFICATION_ADVERTISER_URL";
	public static final String ACTION_PUSH_ADS  = "com.fentabex.pushads.ACTION_PUSH_ADS";

}
