/*
 * Defines four alert status codes, valued 0x01 through 0x04, as int constants.
 */
package com.fentabex.pushclient.ui.folder;

public interface IStatusUpdate {
	public static final int ALERT_STATUS_SPAM   = 0x01;
	public static final int ALERT_STATUS_SAVE   = 0x02;
	public static final int ALERT_STATUS_READ   = 0x03;
	public static final int ALERT_STATUS_UNREAD = 0x04;
}
