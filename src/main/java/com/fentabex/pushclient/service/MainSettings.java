/*
 * Integer keys for the entries of the main settings record, plus the small integer values that
 * some of those entries hold. Keys are grouped by numeric range for each area.
 * PushClientConfiguration writes defaults under these keys when it first seeds the store, and it
 * resets EKEY_DIRTY on every read of the main record.
 */
package com.fentabex.pushclient.service;

public interface MainSettings {
	/**
	 * Both entries are seeded as 0, which is ALERTING_NOTIFICATION_TYPE_ALWAYS and
	 * ALERTING_NOTIFICATION_GESTURE_SOUND_AND_VIBRATE.
	 */
	public static final int EKEY_ALERTING_NOTIFICATION_TYPE 	= 100;
	public static final int EKEY_ALERTING_NOTIFICATION_GESTURE 	= 101;
	
	public static final int EKEY_REMOVE_MINIZED 	= 20000;
	public static final int EKEY_REMOVE_MINIZED_POPUP = 20001;
	
	/* Flag for alerting type local and instance messenger */
	public static final int ALERTING_NOTIFICATION_TYPE_ALWAYS 	   		= 0x00;
	/**
	 * These are values held by the EKEY_ALERTING_NOTIFICATION_TYPE entry, not keys, so the numbers
	 * 0 to 2 can repeat in other value groups.
	 */
	public static final int ALERTING_NOTIFICATION_TYPE_IN_APPLICATION 	= 0x01;
	public static final int ALERTING_NOTIFICATION_TYPE_DISABLED 	   	= 0x02;
	
	/* Flag for alerting gesture local and instance messenger */
	public static final int ALERTING_NOTIFICATION_GESTURE_SOUND_AND_VIBRATE 	= 0x00;
	/**
	 * Values for EKEY_ALERTING_NOTIFICATION_GESTURE run from 0 to 3 and overlap the type flags
	 * above, so a value has meaning only together with its key.
	 */
	public static final int ALERTING_NOTIFICATION_GESTURE_SOUND_ONLY 	   		= 0x01;
	public static final int ALERTING_NOTIFICATION_GESTURE_VIBRATE_ONLY 			= 0x02;
	public static final int ALERTING_NOTIFICATION_GESTURE_NONE 	   				= 0x03;
	
	/* Connection settings */
	public static final int EKEY_CONNECTION_HEART_BEAT 	= 200;
	/* System sync settings */
	public static final int EKEY_SYSTEM_SYNC_DELETE 	= 300;
	
	/* Folder Settings */
	public static final int EKEY_FOLDER_MAX_ITEM_START 	= 400;
	/**
	 * EKEY_FOLDER_MAX_ITEM_START shares 400 with this key, so START plus an offset reaches each
	 * folder limit. For example, START + 3 = 403 is the draft folder, and the folders run without
	 * gaps from 400 to 407.
	 */
	public static final int EKEY_FOLDER_MAX_ITEM_MAIL 	= 400;
	public static final int EKEY_FOLDER_MAX_ITEM_USR 	= 401;
	public static final int EKEY_FOLDER_MAX_ITEM_SYS 	= 402;
	public static final int EKEY_FOLDER_MAX_ITEM_DRAFT 	= 403;
	public static final int EKEY_FOLDER_MAX_ITEM_SENT 	= 404;
	public static final int EKEY_FOLDER_MAX_ITEM_OUTBOX = 405;
	public static final int EKEY_FOLDER_MAX_ITEM_SAVED 	= 406;
	public static final int EKEY_FOLDER_MAX_ITEM_DELETED = 407;
	
	/* Mail sync settings */
	public static final int EKEY_PUSH_RECEIVE_ALERT_MAIL 		= 1000;
	/**
	 * In each sync area, x000 and x001 hold the receive flag and the latest-alert maximum, and
	 * x100 and x101 hold the sound file and sound level. Mail, user and admin use 1, 2 and 3 as x.
	 */
	public static final int EKEY_PUSH_MAX_LATEST_ALERT_MAIL 	= 1001;
	public static final int EKEY_SOUND_FILE_MAIL 				= 1100;
	public static final int EKEY_SOUND_LEVEL_MAIL 				= 1101;
	/* User sync settings */
	public static final int EKEY_PUSH_RECEIVE_ALERT_USER 		= 2000;
	public static final int EKEY_PUSH_MAX_LATEST_ALERT_USER 	= 2001;
	public static final int EKEY_SOUND_FILE_USER 				= 2100;
	public static final int EKEY_SOUND_LEVEL_USER 				= 2101;
	/* Admin sync settings */
	public static final int EKEY_PUSH_RECEIVE_ALERT_SYS 	= 3000;
	public static final int EKEY_PUSH_MAX_LATEST_ALERT_SYS 	= 3001;
	public static final int EKEY_SOUND_FILE_SYS 			= 3100;
	public static final int EKEY_SOUND_LEVEL_SYS 			= 3101;
	
	/* Smart silent settings */
	public static final int EKEY_SMART_SILENT_ENABLED 		= 4000;
	/**
	 * 10000 sits apart from the per-day keys 4100 to 4106, and seeding does not write it.
	 */
	public static final int EKEY_SMART_SILENT_NOTIFICATION_DAY 		= 10000;
	public static final int EKEY_SMART_SILENT_NOTIFICATION_DAY_START 		= 4100;
	/**
	 * DAY_START aliases DAY1, so day n is START + n - 1. For example, day 5 is 4100 + 4 = 4104.
	 * Each day is seeded as an empty string.
	 */
	public static final int EKEY_SMART_SILENT_NOTIFICATION_DAY1 = 4100;
	public static final int EKEY_SMART_SILENT_NOTIFICATION_DAY2 = 4101;
	public static final int EKEY_SMART_SILENT_NOTIFICATION_DAY3 = 4102;
	public static final int EKEY_SMART_SILENT_NOTIFICATION_DAY4 = 4103;
	public static final int EKEY_SMART_SILENT_NOTIFICATION_DAY5 = 4104;
	public static final int EKEY_SMART_SILENT_NOTIFICATION_DAY6 = 4105;
	public static final int EKEY_SMART_SILENT_NOTIFICATION_DAY7 = 4106;
	
	public static final int EKEY_SMART_SILENT_START_HOUR 		= 4200;
	public static final int EKEY_SMART_SILENT_END_HOUR 			= 4201;
	
	/* PIM Sync settings */
	public static final int EKEY_ENABLE_PIM_SYNC 			= 5000;
	
	/*Calendar settings*/
	public static final int EKEY_CALENDAR_REMINDER_MINUTES 			= 6000;
	public static final int EKEY_CALENDAR_SOUND_FILE 			= 6100;
	public static final int EKEY_CALENDAR_SOUND_LEVEL 			= 6101;

	/*Instance Messenger settings(Contact List Setting)*/
	public static final int EKEY_IM_CONTACT_LIST_SORTING 			= 7100;
	public static final int EKEY_IM_CONTACT_LIST_OFFLINE_GROUPING 	= 7101;
	public static final int EKEY_IM_CONTACT_LIST_EMPTY_GROUP 		= 7102;
	public static final int EKEY_IM_CONTACT_LIST_GROUP_TYPE 		= 7103;
	public static final int EKEY_IM_CONTACT_LIST_SHOW_CONTACT_TYPE 	= 7104;
	
	/*Instance Messenger Notifications*/
	public static final int EKEY_IM_NOTIFY_NEW_MESSAGE 	= 7200;
	public static final int EKEY_IM_NOTIFY_VIBRATION 	= 7201;
	/*Instance Messenger sound file*/
	public static final int EKEY_IM_SOUND_FILE_BUZZ 			= 7300;
	public static final int EKEY_IM_SOUND_FILE_NOTIFICATION = 7301;
	public static final int EKEY_IM_SOUND_LEVEL 			= 7302;
	/*Instance Messenger conversation view*/
	public static final int EKEY_IM_CONVERSATION_VIEW_TIME_TYPE 		= 7400;
	public static final int EKEY_IM_CONVERSATION_VIEW_ID_TYPE 			= 7401;
	/*Instance Messenger Maximum settings*/
	public static final int EKEY_IM_MAX_CHAT_LINES 		= 7500;
	/**
	 * These keys are declared out of numeric order: chat lines are 7500, the request list is 7501
	 * and recent chat is 7502. Go by the value, not the position, when adding a key here.
	 */
	public static final int EKEY_IM_MAX_RECENT_CHAT 	= 7502;
	public static final int EKEY_IM_MAX_REQUEST_LIST 	= 7501;
	
	/*Instance Messenger display settings*/
	public static final int EKEY_IM_SHOW_IM_AT_EMAIL 		= 7600;
	public static final int EKEY_IM_SHOW_EMAIL_AT_IM 		= 7601;
	public static final int EKEY_IM_SHOW_SERVICE_ALERT 		= 7602;
	/*Instance Messenger sync status*/
	public static final int EKEY_IM_SYNC_CONTACT_STATUS_UPDATE 	= 7700;
	
	/**
	 * EKEY_TEXT_SIZE is the key, and the _S, _M and _L constants are used as its values. Seeding
	 * stores EKEY_TEXT_SIZE_S, which is 9001, not a small index.
	 */
	public static final int EKEY_TEXT_SIZE = 9000;
	public static final int EKEY_TEXT_SIZE_S = 9001;
	public static final int EKEY_TEXT_SIZE_M = 9002;
	public static final int EKEY_TEXT_SIZE_L = 9003;
	/**
	 * get_configuration overwrites this entry with 0 on every read of the main record, so a caller
	 * never sees the saved value.
	 */
	public static final int EKEY_DIRTY = 30000;
}
