package com.fentabex.pushclient;

/**
 * generic event types
 *
 */
public interface CEvents {

	/**
	 * network handler connecting
	 */
	int		STREAM_UPLINK_ON_CONNECTING=20;
	
	/**
	 * connected
	 */
	int		STREAM_UPLINK_ON_CONNECTED=21;
	
	/**
	 * logged on
	 */
	int		STREAM_UPLINK_ON_ONLINE=22;
	
	/**
	 * closing
	 */
	int		STREAM_UPLINK_ON_CLOSING=23;
	
	/**
	 * closed
	 */
	int		STREAM_UPLINK_ON_CLOSED=24;
	
	/**
	 * error
	 */
	int		STREAM_UPLINK_ON_ERROR=25;
	
	
	/**
	 * routing started
	 */
	int		STREAM_UPLINK_ON_ROUTING=26;
	
	/**
	 * called when the session starts
	 */
	int		STREAM_SESSION_ON_START=10;
		
	/**
	 * called when the session is about to stop
	 */
	int		STREAM_SESSION_ON_STOPPING=11;
}
