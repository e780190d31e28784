package com.fentabex.pushclient;

/**
 * generic constants
 *
 */
public interface CConstants {

	/**
	 * delivery report message
	 */
	int NOTIFICATION_TYPE_DELIVERY_REPORT=1;
}
