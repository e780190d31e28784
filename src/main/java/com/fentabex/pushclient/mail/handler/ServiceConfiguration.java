/*
 * Integer keys for service-wide settings. Most keys are a range start plus an offset, so the
 * setting for one folder or one slot is found by adding its index to the start key. The folder
 * indexes STARTKEY_MAIL to STARTKEY_DELETED run from 1 to 7, and no defined key reaches the next
 * start key.
 */
package com.fentabex.pushclient.mail.handler;

public interface ServiceConfiguration {

	/**
	 * Start keys are not settings themselves; each derived key is a start key plus an index.
	 */
	public final static int STARTKEY_SOUND_FILE = 300;
	public final static int STARTKEY_SOUND_VOLUME = 400;
	public final static int STARTKEY_RECEIVE_ALERT = 100;
	public final static int STARTKEY_MAX_ITEM = 200;
	public final static int STARTKEY_MAX_LATEST_ALERT = 210;
	public final static int STARTKEY_SMART_SILENT_NOTIFICATION_DAY = 501;
	public final static int STARTKEY_SERVER_HOST = 600;
	public final static int STARTKEY_SERVER_PORT = 610;
	
	/**
	 * Folder indexes that are added to a start key; for example, EKEY_MAX_ITEM_SENT is 200 + 5 =
	 * 205.
	 */
	public final static int STARTKEY_MAIL = 1;
	public final static int STARTKEY_USER = 2;
	public final static int STARTKEY_ADMIN = 3;
	public final static int STARTKEY_DRAFT = 4;
	public final static int STARTKEY_SENT = 5;
	public final static int STARTKEY_OUTBOX = 6;
	public final static int STARTKEY_DELETED = 7;

	/**
	 * Plain keys 1 to 5 lie below every derived key, the lowest of which is 101.
	 */
	public final static int EKEY_SHOW_NOTIFICATION = 1;
	public final static int EKEY_NOTIFY_GESTURE = 2;
	public final static int EKEY_HEART_BEAT_INTERVAL = 3;
	public final static int EKEY_SYNC_DELETE_WITH_SERVER = 4;
	public final static int EKEY_TEXT_SIZE = 5;
	
	/**
	 * Per-folder limits exist for all seven folders, at 201 to 207, just below the latest-alert
	 * range at 210.
	 */
	public final static int EKEY_MAX_ITEM_MAIL = STARTKEY_MAX_ITEM+STARTKEY_MAIL;
	public final static int EKEY_MAX_ITEM_USER = STARTKEY_MAX_ITEM+STARTKEY_USER;
	public final static int EKEY_MAX_ITEM_ADMIN = STARTKEY_MAX_ITEM+STARTKEY_ADMIN;
	public final static int EKEY_MAX_ITEM_DRAFT = STARTKEY_MAX_ITEM+STARTKEY_DRAFT;
	public final static int EKEY_MAX_ITEM_SENT= STARTKEY_MAX_ITEM+STARTKEY_SENT;
	public final static int EKEY_MAX_ITEM_OUTBOX = STARTKEY_MAX_ITEM+STARTKEY_OUTBOX;
	public final static int EKEY_MAX_ITEM_DELETED = STARTKEY_MAX_ITEM+STARTKEY_DELETED;
	
	/**
	 * Alerts, latest-alert limits, sounds and volumes exist only for the first three folders: 101
	 * to 103, 211 to 213, 301 to 303 and 401 to 403.
	 */
	public final static int EKEY_RECEIVE_ALERT_MAIL = STARTKEY_RECEIVE_ALERT+STARTKEY_MAIL;
	public final static int EKEY_RECEIVE_ALERT_USER = STARTKEY_RECEIVE_ALERT+STARTKEY_USER;
	public final static int EKEY_RECEIVE_ALERT_ADMIN = STARTKEY_RECEIVE_ALERT+STARTKEY_ADMIN;
	
	public final static int EKEY_MAX_LATEST_ALERT_MAIL = STARTKEY_MAX_LATEST_ALERT+STARTKEY_MAIL;
	public final static int EKEY_MAX_LATEST_ALERT_USER = STARTKEY_MAX_LATEST_ALERT+STARTKEY_USER;
	public final static int EKEY_MAX_LATEST_ALERT_ADMIN = STARTKEY_MAX_LATEST_ALERT+STARTKEY_ADMIN;
	public final static int EKEY_SOUND_FILE_MAIL = STARTKEY_SOUND_FILE+STARTKEY_MAIL;
	public final static int EKEY_SOUND_FILE_USER = STARTKEY_SOUND_FILE+STARTKEY_USER;
	public final static int EKEY_SOUND_FILE_ADMIN = STARTKEY_SOUND_FILE+STARTKEY_ADMIN;
	public final static int EKEY_SOUND_VOLUME_MAIL = STARTKEY_SOUND_VOLUME+STARTKEY_MAIL;
	public final static int EKEY_SOUND_VOLUME_USER = STARTKEY_SOUND_VOLUME+STARTKEY_USER;
	public final static int EKEY_SOUND_VOLUME_ADMIN = STARTKEY_SOUND_VOLUME+STARTKEY_ADMIN;
	/**
	 * The status key 500 sits just before the day range. DAY1 is 501 with offset 0 and DAY7 is
	 * 507, and the hour keys follow at 510 and 511.
	 */
	public final static int EKEY_SMART_SILENT_STATUS = 500;
	public final static int EKEY_SMART_SILENT_NOTIFICATION_DAY1 = STARTKEY_SMART_SILENT_NOTIFICATION_DAY+0;
	public final static int EKEY_SMART_SILENT_NOTIFICATION_DAY2 = STARTKEY_SMART_SILENT_NOTIFICATION_DAY+1;
	public final static int EKEY_SMART_SILENT_NOTIFICATION_DAY3 = STARTKEY_SMART_SILENT_NOTIFICATION_DAY+2;
	public final static int EKEY_SMART_SILENT_NOTIFICATION_DAY4 = STARTKEY_SMART_SILENT_NOTIFICATION_DAY+3;
	public final static int EKEY_SMART_SILENT_NOTIFICATION_DAY5 = STARTKEY_SMART_SILENT_NOTIFICATION_DAY+4;
	public final static int EKEY_SMART_SILENT_NOTIFICATION_DAY6 = STARTKEY_SMART_SILENT_NOTIFICATION_DAY+5;
	public final static int EKEY_SMART_SILENT_NOTIFICATION_DAY7 = STARTKEY_SMART_SILENT_NOTIFICATION_DAY+6;
	public final static int EKEY_SMART_SILENT_START_HOUR = 510;
	public final static int EKEY_SMART_SILENT_END_HOUR = 511;
	
	// server host/port slots 0, 1 and 2
	public final static int EKEY_SERVER_HOST0 = STARTKEY_SERVER_HOST+0;
	public final static int EKEY_SERVER_HOST1 = STARTKEY_SERVER_HOST+1;
	public final static int EKEY_SERVER_HOST2 = STARTKEY_SERVER_HOST+2;
	/**
	 * Ports mirror hosts ten keys higher: host slot n is 600 + n and its port is 610 + n.
	 */
	public final static int EKEY_SERVER_PORT0 = STARTKEY_SERVER_PORT+0;
	public final static int EKEY_SERVER_PORT1 = STARTKEY_SERVER_PORT+1;
	public final static int EKEY_SERVER_PORT2 = STARTKEY_SERVER_PORT+2;
	public final static int EKEY_SECURE_CONNECTION = 620;
	
	// log specific
	public final static int EKEY_SWITCH_KEY = 630;
	public final static int EKEY_ENABLE_LOG = 631;
	public final static int EKEY_MAX_LINE = 632;
	
	// calendar specific
	public final static int EKEY_CALENDAR_REMINDER_MINUTES = 633;
	public final static int EKEY_SOUND_FILE_CALENDAR = 634;
	public final static int EKEY_SOUND_VOLUME_CALENDAR = 635;
	
	// sms specific
	public final static int EKEY_SMS_WAKEUP = 700;
	
	public final static int EKEY_DATABASE_LOCK = 701;
}
