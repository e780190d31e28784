/*
 * Integer keys for the pre-login record: the logging switch and line limit, then the host and port
 * of a primary and a secondary server.
 */
package com.fentabex.pushclient.service;

public interface PreLoginSettings {
	public static final int EKEY_ENABLE_LOG 			= 0x01;
	public static final int EKEY_MAX_LOG_LINE 			= 0x02;
	
	public static final int EKEY_PRIMARY_SERVER 		= 0x0A;
	public static final int EKEY_PRIMARY_PORT 			= 0x0B;

	public static final int EKEY_SECONDARY_SERVER		= 0x14;
	public static final int EKEY_SECONDARY_PORT			= 0x15;
}
