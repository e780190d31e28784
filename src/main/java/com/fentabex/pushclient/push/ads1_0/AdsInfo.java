/*
 * One ad entry: its stored image record id and its link.
 */
package com.fentabex.pushclient.push.ads1_0;

public class AdsInfo {
	public long image_id;
	public String url;	
}
