/*
 * Integer keys for ad data: top-level keys 1 to 6 and 10, slot bases at multiples of KEY_ADS (100,
 * 200 and 300, with 1000 for the total), and sub-keys 1 to 5.
 */
package com.fentabex.pushclient.push;

public interface CPushAds
{
	public static final int KEY_CC = 1;
	public static final int KEY_RP = 2;
	public static final int KEY_TS = 3;
	public static final int KEY_FC = 4;
	public static final int KEY_ED = 5;
	public static final int KEY_OI = 6;

	public static final int KEY_ID = 10;

	public static final int KEY_ADS = 100;

	public static final int KEY_ADS1 = KEY_ADS;
	public static final int KEY_ADS2 = KEY_ADS * 2;
	public static final int KEY_ADS3 = KEY_ADS * 3;
	public static final int KEY_ADS_TOTAL = KEY_ADS * 10;

	public static final int SUB_KEY_ADS_AT = 1;
	public static final int SUB_KEY_ADS_PT = 2;
	public static final int SUB_KEY_ADS_U = 3;
	public static final int SUB_KEY_ADS_FN = 4;
	public static final int SUB_KEY_ADS_BODY = 5;
}
