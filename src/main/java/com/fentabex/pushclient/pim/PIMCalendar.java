/*
 * Turns a synced calendar entry into a list summary: create reads the subject, times, attendees
 * and reminder from a DataItem, keeps only the first line of the subject, and works out the local
 * day of the start and the end. readObject and writeObject then persist these fields on top of
 * what PIMSummary stores, so both must use the same keys and defaults.
 */
package com.fentabex.pushclient.pim;

import com.fentabex.pushclient.data.DataItem;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.DateUtil;
import com.syvino.mobile.util.UUID;

import java.io.IOException;

public class PIMCalendar extends PIMSummary {
	/**
	 * Keys for this class's fields in the DataMap; changing one leaves values written earlier
	 * unreadable under the new key.
	 */
	private static final int STOREKEY_DATE_END				= 200;
	private static final int STOREKEY_CALENDAR_DATE_START	= 201;
	private static final int STOREKEY_CALENDAR_DATE_END		= 202;
	private static final int STOREKEY_CALENDAR_REMINDER		= 203;
	private static final int STOREKEY_CALENDAR_REMINDER_ENABLED = 204;

	public long date_end;
	public long calendar_date_start;
	public long calendar_date_end;
	public int calendar_reminder;
	public boolean calendar_reminder_enabled;

	public void create(int item_operation, DataItem data_item) {
		this.origin = data_item.get(PIMItem.EKEY_ORIGIN, 0);
		this.unique_id = (UUID) data_item.get(990099002);
		String summary = (String) data_item.get(PIMItem.EKEY_CALENDAR_SUBJECT, "");
		// Skip leading spaces and control characters, those at or below 0x20.
		int index = 0;
		int count = summary.length();
		while (index < count && summary.charAt(index) <= 0x20) {
			index ++;
		}
		// Keep only the first line, without trailing control characters
		int cut = summary.indexOf('\n', index);
		// Example: for "Meeting\r\nRoom" cut is 8, the loop drops the '\r' so end is 7, and the
		// summary becomes "Meeting"; with no newline cut stays -1 and the subject is kept as
		// given.
		int end = cut;
		while (index < end && summary.charAt(end - 1) < 0x20) {
			end --;
		}
		if (end > index) {
			cut = end;
		}
		if (cut != -1) {
			summary = summary.substring(index, cut);
		}
		this.setSummary(summary);
		this.date_start = data_item.get(PIMItem.EKEY_CALENDAR_START_TIME, 0L);
		this.date_end = data_item.get(PIMItem.EKEY_CALENDAR_END_TIME, 0L);
		this.extra = (String) data_item.get(PIMItem.EKEY_CALENDAR_ATTENDEES, "");
		long start = date_start;
		// Round down to local midnight using the raw zone offset, so daylight saving is not
		// applied; with offset 0, 90000000 ms becomes 86400000.
		start -= (start + DateUtil.time_zone.getRawOffset()) % 86400000L;
		this.calendar_date_start = start;
		long end1 = date_end;
		end1 -= (end1 + DateUtil.time_zone.getRawOffset()) % 86400000L;
		this.calendar_date_end = end1;
		// An end exactly on midnight belongs to the previous day: with offset 0 an end of
		// 172800000 gives a calendar_date_end of 86400000.
		if (end1 == date_end) {
			calendar_date_end = date_end - 86400000L;
		}
		this.calendar_reminder = data_item.get(PIMItem.EKEY_CALENDAR_REMINDER_MINUTES, 0);
		this.calendar_reminder_enabled = data_item.get(PIMItem.EKEY_CALENDAR_REMINDER_ENABLED, false);
	}

	public void readObject(DataMap input) throws IOException {
		super.readObject(input);
		this.date_end = input.get(STOREKEY_DATE_END, 0L);
		this.calendar_date_start = input.get(STOREKEY_CALENDAR_DATE_START, 0L);
		this.calendar_date_end = input.get(STOREKEY_CALENDAR_DATE_END, 0L);
		this.calendar_reminder = input.get(STOREKEY_CALENDAR_REMINDER, 0);
		// The flag is kept as 1 or 0 in the map, matching writeObject.
		this.calendar_reminder_enabled = input.get(STOREKEY_CALENDAR_REMINDER_ENABLED, 0) == 1;
	}

	public void writeObject(DataMap output) throws IOException {
		super.writeObject(output);
		output.set(STOREKEY_DATE_END, date_end);
		output.set(STOREKEY_CALENDAR_DATE_START, calendar_date_start);
		output.set(STOREKEY_CALENDAR_DATE_END, calendar_date_end);
		output.set(STOREKEY_CALENDAR_REMINDER, calendar_reminder);
		output.set(STOREKEY_CALENDAR_REMINDER_ENABLED, calendar_reminder_enabled ? 1 : 0);
	}
}
