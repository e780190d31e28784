/*
 * Declares the ad locator contract: a dispatchable stored under "ads.locator" that fills an
 * AdsContainerInfo and fetches stored ad images, plus the message codes for requests and
 * completion.
 */
package com.fentabex.pushclient.push.ads;

import com.fentabex.pushclient.push.ads1_0.AdsContainerInfo;
import com.syvino.mobile.lang.IDispatchable;

public interface AdsLocator extends IDispatchable {
	public static final String CONTEXT_NAME = "ads.locator";
	
	public static final int USER_ADS_ACQUIRED = 50100;
	public static final int USER_GET_ADS = 50102;
	public static final int USER_GET_IMAGE = 50103;
	public static final int USER_GET_IMAGE_FINISHED = 50104;
	
	public static final int MSG_ADS_ACQUIRED = 50101;
	
	public void get_ads(AdsContainerInfo info);
	public void get_image(long id, IDispatchable callback, int msgid);
}
