/*
 * Keeps the client's settings as three DataMap records in the cli_conf record store: pre-login,
 * main and custom. The constructor runs initialize, which writes defaults for all three only when
 * that store is empty. After that, get_configuration reads one record by id, and set_configuration
 * first notifies the dispatchable and then saves one record. Each method builds its own
 * IRecordStore from the recordstore.common application property, selects cli_conf with move, and
 * closes the instance in finally, so no store handle is held between calls.
 */
package com.fentabex.pushclient.service;

import com.fentabex.pushclient.ApplicationContext;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.rms.IRecordStore;
import com.syvino.mobile.rms.LocatorException;
import com.syvino.mobile.util.DataMap;

import java.io.IOException;

public class PushClientConfiguration {
	/**
	 * Stored by the constructor and given the change notice in set_configuration before each save.
	 */
	IDispatchable dispatchable;
	/**
	 * Record ids for get_configuration and set_configuration. initialize saves the pre-login, main
	 * and custom records in this same order.
	 */
	public static final int RECORD_ID_PRELOGIN_SETTINGS = 1;
	public static final int RECORD_ID_MAIN_SETTINGS = 2;
	public static final int RECORD_ID_CUSTOM_SETTINGS = 3;
	
	/**
	 * A failure to seed the store surfaces here as LocatorException, so an instance exists only
	 * after cli_conf has been checked.
	 */
	public PushClientConfiguration(IDispatchable dispatchable)throws LocatorException {
		this.dispatchable = dispatchable;
		initialize();
	}
	
	public void initialize()throws LocatorException {
		IRecordStore recorder = (IRecordStore)System2.newInstance(ApplicationContext.getProperty("recordstore.common", ""));
		
		try {
			// The size and save calls below act on the cli_conf store selected here.
			recorder.move("cli_conf");
			
			// first run: create the pre-login, main and custom settings records
			if (recorder.size()==0)
			{
				DataMap data = new DataMap();
				data.set(PreLoginSettings.EKEY_ENABLE_LOG, 0);
				data.set(PreLoginSettings.EKEY_MAX_LOG_LINE, 50);
				
				// Hosts and ports come from system properties and are stored as strings. The port
				// is not parsed, unlike the limits below.
				data.set(PreLoginSettings.EKEY_PRIMARY_SERVER, System2.getProperty("server.0.host", "203.0.113.10"));
				data.set(PreLoginSettings.EKEY_PRIMARY_PORT, System2.getProperty("server.0.port", "2948"));
				data.set(PreLoginSettings.EKEY_SECONDARY_SERVER, System2.getProperty("server.1.host", "203.0.113.10"));
				data.set(PreLoginSettings.EKEY_SECONDARY_PORT, System2.getProperty("server.1.port", "2948"));

				// Each of the three seeding saves passes -1L instead of an existing record id.
				recorder.save(-1L, data);
				
				data = new DataMap();
	
				// A non-numeric property makes parseInt throw NumberFormatException, which the
				// catch turns into LocatorException. With neither property set, the limits are 100
				// and 50.
				int max_folder_item = Integer.parseInt(System2.getProperty("settings.main.max_folder", "100"));
				int max_push_item = Integer.parseInt(System2.getProperty("settings.main.max_push", "50"));
				
				data.set(MainSettings.EKEY_ALERTING_NOTIFICATION_TYPE, 0);
				data.set(MainSettings.EKEY_ALERTING_NOTIFICATION_GESTURE, 0);
				
				data.set(MainSettings.EKEY_REMOVE_MINIZED, 0);
				data.set(MainSettings.EKEY_REMOVE_MINIZED_POPUP, 0);
				
				data.set(MainSettings.EKEY_CONNECTION_HEART_BEAT, 5);
				
				data.set(MainSettings.EKEY_SYSTEM_SYNC_DELETE, 1);
				
				// All eight folder limits take one value, 100 by default.
				data.set(MainSettings.EKEY_FOLDER_MAX_ITEM_MAIL, max_folder_item);
				data.set(MainSettings.EKEY_FOLDER_MAX_ITEM_USR, max_folder_item);
				data.set(MainSettings.EKEY_FOLDER_MAX_ITEM_SYS, max_folder_item);
				data.set(MainSettings.EKEY_FOLDER_MAX_ITEM_DRAFT, max_folder_item);
				data.set(MainSettings.EKEY_FOLDER_MAX_ITEM_SENT, max_folder_item);
				data.set(MainSettings.EKEY_FOLDER_MAX_ITEM_OUTBOX, max_folder_item);
				data.set(MainSettings.EKEY_FOLDER_MAX_ITEM_SAVED, max_folder_item);
				data.set(MainSettings.EKEY_FOLDER_MAX_ITEM_DELETED, max_folder_item);
				
				//PUSH settings
				data.set(MainSettings.EKEY_PUSH_RECEIVE_ALERT_MAIL, 1);
				data.set(MainSettings.EKEY_PUSH_MAX_LATEST_ALERT_MAIL, max_push_item);
				data.set(MainSettings.EKEY_PUSH_RECEIVE_ALERT_USER, 1);
				data.set(MainSettings.EKEY_PUSH_MAX_LATEST_ALERT_USER, max_push_item);
				data.set(MainSettings.EKEY_PUSH_RECEIVE_ALERT_SYS, 1);
				data.set(MainSettings.EKEY_PUSH_MAX_LATEST_ALERT_SYS, max_push_item);

				data.set(MainSettings.EKEY_SOUND_FILE_MAIL, "mail.mid");
				data.set(MainSettings.EKEY_SOUND_LEVEL_MAIL, 1);
				data.set(MainSettings.EKEY_SOUND_FILE_USER, "user.mid");
				data.set(MainSettings.EKEY_SOUND_LEVEL_USER, 1);
				data.set(MainSettings.EKEY_SOUND_FILE_SYS, "admin.mid");
				data.set(MainSettings.EKEY_SOUND_LEVEL_SYS, 1);
				
				data.set(MainSettings.EKEY_SMART_SILENT_ENABLED, 0);
				
				data.set(MainSettings.EKEY_SMART_SILENT_NOTIFICATION_DAY1, "");
				data.set(MainSettings.EKEY_SMART_SILENT_NOTIFICATION_DAY2, "");
				data.set(MainSettings.EKEY_SMART_SILENT_NOTIFICATION_DAY3, "");
				data.set(MainSettings.EKEY_SMART_SILENT_NOTIFICATION_DAY4, "");
				data.set(MainSettings.EKEY_SMART_SILENT_NOTIFICATION_DAY5, "");
				data.set(MainSettings.EKEY_SMART_SILENT_NOTIFICATION_DAY6, "");
				data.set(MainSettings.EKEY_SMART_SILENT_NOTIFICATION_DAY7, "");
				
				data.set(MainSettings.EKEY_SMART_SILENT_START_HOUR, 0);
				data.set(MainSettings.EKEY_SMART_SILENT_END_HOUR, 0);
				
				data.set(MainSettings.EKEY_ENABLE_PIM_SYNC, 1);

				data.set(MainSettings.EKEY_CALENDAR_REMINDER_MINUTES, 15);
				data.set(MainSettings.EKEY_CALENDAR_SOUND_FILE, "");
				data.set(MainSettings.EKEY_CALENDAR_SOUND_LEVEL, 1);

				data.set(MainSettings.EKEY_IM_CONTACT_LIST_SORTING, 0);
				data.set(MainSettings.EKEY_IM_CONTACT_LIST_OFFLINE_GROUPING, 1);
				data.set(MainSettings.EKEY_IM_CONTACT_LIST_EMPTY_GROUP, 1);
				data.set(MainSettings.EKEY_IM_CONTACT_LIST_GROUP_TYPE, 0);
				data.set(MainSettings.EKEY_IM_CONTACT_LIST_SHOW_CONTACT_TYPE, 1);

				data.set(MainSettings.EKEY_IM_NOTIFY_NEW_MESSAGE, 1);
				data.set(MainSettings.EKEY_IM_NOTIFY_VIBRATION, 1);

				data.set(MainSettings.EKEY_IM_SOUND_FILE_BUZZ, "");
				data.set(MainSettings.EKEY_IM_SOUND_FILE_NOTIFICATION, "");
				data.set(MainSettings.EKEY_IM_SOUND_LEVEL, 1);

				data.set(MainSettings.EKEY_IM_CONVERSATION_VIEW_TIME_TYPE, 0);
				data.set(MainSettings.EKEY_IM_CONVERSATION_VIEW_ID_TYPE, 1);

				data.set(MainSettings.EKEY_IM_MAX_CHAT_LINES, 10);
				data.set(MainSettings.EKEY_IM_MAX_RECENT_CHAT, 3);
				data.set(MainSettings.EKEY_IM_MAX_REQUEST_LIST, 100);

				data.set(MainSettings.EKEY_IM_SHOW_IM_AT_EMAIL, 1);
				data.set(MainSettings.EKEY_IM_SHOW_EMAIL_AT_IM, 1);
				data.set(MainSettings.EKEY_IM_SHOW_SERVICE_ALERT, 1);
				
				data.set(MainSettings.EKEY_IM_SYNC_CONTACT_STATUS_UPDATE, 1);

				// The constant 9001 is stored here as the value, not used as a key.
				data.set(MainSettings.EKEY_TEXT_SIZE, MainSettings.EKEY_TEXT_SIZE_S);
				
				recorder.save(-1L, data);
				
				// The custom record starts as an empty map.
				data = new DataMap();
				recorder.save(-1L, data);
			}

		} catch (Exception e) {
			// Wraps every exception, parse errors included, and keeps it as the cause.
			throw new LocatorException(e);
		}
		finally {
			// Runs on success and on failure, so the store instance is closed either way.
			System2.close(recorder);
		}
	}

	/**
	 * dispatchable.invoke runs before move and save, so the notice goes out even if the save then
	 * fails. Only IOException becomes LocatorException, without its cause; other exceptions pass
	 * through unchanged.
	 */
	public void set_configuration(int record_id, DataMap data) throws LocatorException {
		IRecordStore recorder = (IRecordStore)System2.newInstance(ApplicationContext.getProperty("recordstore.common", ""));
		
		try {
			dispatchable.invoke(900001, 10004, record_id, 0, data, null, null);
			
			recorder.move("cli_conf");
			recorder.save(record_id, data);
			
		} 
		catch (IOException e) {
			throw new LocatorException();
		}
		finally {
			System2.close(recorder);
		}
	}

	/**
	 * Fills a fresh DataMap from the record with record_id through open. An IOException becomes
	 * LocatorException without its cause; otherwise the returned map is never null.
	 */
	public DataMap get_configuration(int record_id) throws LocatorException {
		IRecordStore recorder = (IRecordStore)System2.newInstance(ApplicationContext.getProperty("recordstore.common", ""));
		
		DataMap data = null;
		
		try {
			data = new DataMap();
			
			recorder.move("cli_conf");
			recorder.open(record_id, data);
			
			// Only the main record gets a step after reading; records 1 and 3 are returned as
			// read.
			switch (record_id) {
			case RECORD_ID_MAIN_SETTINGS:
				//detect dirty handling
				data.set(MainSettings.EKEY_DIRTY, 0);
				break;
			}  
		} 
		catch(IOException e) {
			throw new LocatorException();
		} 
		finally {
			System2.close(recorder);
		}
		
		return data;
	}
}
