/*
 * Declares twelve service capability codes as consecutive ints from 0x00 to 0x0b, one per kind of
 * uplink service.
 */
package com.fentabex.pushclient;

/**
 * hold all uplink Plugin information
 *
 */
public interface PluginInfo {
	/**
	 * Codes are dense and zero-based, so each can double as an array index.
	 */
	public static final int	SERVICE_CAP_IM=0x00;
	public static final int	SERVICE_CAP_CALL=0x01;
	public static final int	SERVICE_CAP_SMS=0x02;
	public static final int	SERVICE_CAP_RSS=0x03;
	public static final int	SERVICE_CAP_ADS_TEXT=0x04;
	public static final int	SERVICE_CAP_ADS_BANNER=0x05;
	public static final int	SERVICE_CAP_ADS_PAGE=0x06;
	public static final int	SERVICE_CAP_ADS_TICKER=0x07;
	public static final int	SERVICE_CAP_POINT_SYSTEM=0x08;
	public static final int	SERVICE_CAP_SIP_CALL=0x09;
	public static final int	SERVICE_CAP_DIRECT_CALL=0x0a;
	public static final int	SERVICE_CAP_CALL_FORWARD=0x0b;
}
