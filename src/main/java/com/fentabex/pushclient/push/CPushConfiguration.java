package com.fentabex.pushclient.push;

public interface CPushConfiguration
{
	/**
	 * Enable alert for mail
	 * type: byte
	 */
	public static final int EKEY_RECEIVE_ALERT_MAIL = 100;
	/**
	 * Enable alert for personal message
	 * type: byte
	 */
	public static final int EKEY_RECEIVE_ALERT_USER = 102;
	/**
	 * Enable alert for admin message
	 * type: byte
	 */
	public static final int EKEY_RECEIVE_ALERT_ADMIN = 104;

	/**
	 * latest available mail id for alert
	 * type: int
	 */
	public static final int EKEY_MAX_LATEST_ALERT_MAIL = 101;
	/**
	 * latest available personal message for alert
	 * type: int
	 */
	public static final int EKEY_MAX_LATEST_ALERT_USER = 103;
	/**
	 * latest available admin message for alert
	 * type: int
	 */
	public static final int EKEY_MAX_LATEST_ALERT_ADMIN = 105;

}
