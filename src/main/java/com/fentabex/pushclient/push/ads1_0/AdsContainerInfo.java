/*
 * Holder that the ad locator fills with ad entries and display settings.
 */
package com.fentabex.pushclient.push.ads1_0;

public class AdsContainerInfo {
	public AdsInfo[] ads;
	public int index;
	public int count;
	public int foreground;
	public int interval;
}
