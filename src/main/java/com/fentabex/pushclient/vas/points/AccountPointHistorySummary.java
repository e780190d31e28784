/*
 * Holds one point history entry, such as a top-up or transfer. create fills it from a raw DataItem
 * that AccountPointService builds from a ctq reply, and readObject and writeObject move the same
 * fields to and from a DataMap. The one-letter type code is turned into i_type in both create and
 * readObject. Formatted time and date texts are cached alongside a stored timezone offset, so they
 * are only reformatted when the device offset has changed. compareTo orders entries by timestamp,
 * oldest first.
 */
package com.fentabex.pushclient.vas.points;

import com.fentabex.pushclient.data.DataItem;
import com.fentabex.pushclient.data.DataSummary;
import com.syvino.mobile.CalendarUtil;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.DateFormat;
import com.syvino.mobile.util.UUID;

import java.io.IOException;

public class AccountPointHistorySummary extends DataSummary {
	private static final long serialVersionUID = 1L;
	public long timestamp;
	public String b;
	public String bn;
	public String type;
	public int p;
	public int i_type;

	/**
	 * Values of i_type. The type letter "T" maps to TOP_UP, "O" to TRANSFER_OUT and "S" to
	 * SUBSCRIPTION_CHARGE, and any other letter, including the empty default, maps to TRANSFER_IN.
	 */
	private static final int TOP_UP = 1;
	private static final int TRANSFER_OUT = 2;
	private static final int TRANSFER_IN = 3;
	private static final int SUBSCRIPTION_CHARGE = 4;
	
	public String cache_sent_time_text;
	public String cache_sent_date_text;
	
	public void create(int id, DataItem raw_item) {
		// The UUID is read back from the key under which AccountPointService.process_ctq stores
		// it.
		unique_id = (UUID)raw_item.get(990099002);
		timestamp = raw_item.get(CTQ.EKEY_DT, 0L);
		bn = raw_item.get(CTQ.EKEY_BN, ""); 
		b = raw_item.get(CTQ.EKEY_B, "");
		type = raw_item.get(CTQ.EKEY_TYPE, "");
		p = raw_item.get(CTQ.EKEY_P, 0);
		
		// The texts are only formatted when none are cached yet, so calling create again on the
		// same object keeps the first texts.
		if (cache_sent_time_text == null) {
			cache_sent_time_text = DateFormat.format(1, timestamp);
			cache_sent_date_text = DateFormat.format(0, timestamp);
		}
		if (type.equals("T"))
			i_type = TOP_UP;
		else if (type.equals("O"))
			i_type = TRANSFER_OUT;
		else if (type.equals("S"))
			i_type = SUBSCRIPTION_CHARGE;
		else
			i_type = TRANSFER_IN;
		// The raw item is emptied once its fields are copied, so it cannot be read again after
		// this call.
		raw_item.clear();
	}
	
	public void copy(DataSummary source) {
		 
	}

	public int compareTo(Object obj) {
		AccountPointHistorySummary ref = (AccountPointHistorySummary)obj;
		
		// Returns -1, 0 or 1. Equal timestamps compare as 0 even when the entries differ in their
		// other fields.
		if (timestamp < ref.timestamp)
			return -1;
		else if (timestamp == ref.timestamp)
			return 0;
		else
			return 1;
	}

	public boolean matches(String value) {
		boolean matched = false;
		return matched;
	}
	
    /**
     * The 128-bit UUID is stored as two longs, the high half under this key and the low half under
     * the next key.
     */
    private static final int STOREKEY_UUID_HI = 998905; //long
    private static final int STOREKEY_UUID_LOW = STOREKEY_UUID_HI + 1; //long
	
    private void cache_time() {
    	
    }
    
	public void readObject(DataMap storage) throws IOException {
		super.readObject(storage);
		
		long uuid_hi = storage.get(STOREKEY_UUID_HI, (long)0);
		long uuid_lo = storage.get(STOREKEY_UUID_LOW, (long)0);
		
		unique_id = new UUID(uuid_hi, uuid_lo);
		timestamp = storage.get(CTQ.EKEY_DT, 0L);
		bn = storage.get(CTQ.EKEY_BN, ""); 
		b = storage.get(CTQ.EKEY_B, "");
		type = storage.get(CTQ.EKEY_TYPE, "");
		p = storage.get(CTQ.EKEY_P, 0);
		
		// The offset that writeObject stored is compared with the current one. Integer.MIN_VALUE
		// is the default when no offset was stored, so the texts are also reformatted in that
		// case.
		int cached_timezone = storage.get(CTQ.EKEY_TIMEZONE, Integer.MIN_VALUE);
		if (cached_timezone != CalendarUtil.TIMEZONE_OFFSET) {
			cache_sent_time_text = DateFormat.format(1, timestamp);
			cache_sent_date_text = DateFormat.format(0, timestamp).intern();
		}
		else {
			cache_sent_time_text = storage.get(CTQ.EKEY_CACHE_TIME, "");
			cache_sent_date_text = storage.get(CTQ.EKEY_CACHE_DATE, "").intern();
		}
		if (type.equals("T"))
			i_type = TOP_UP;
		else if (type.equals("O"))
			i_type = TRANSFER_OUT;
		else if (type.equals("S"))
			i_type = SUBSCRIPTION_CHARGE;
		else
			i_type = TRANSFER_IN;
	}
	
	public void writeObject(DataMap storage) throws IOException {
		super.writeObject(storage);

		storage.set(STOREKEY_UUID_HI, ((UUID)unique_id).mostSigBits);
		storage.set(STOREKEY_UUID_LOW, ((UUID)unique_id).leastSigBits);
		storage.set(CTQ.EKEY_DT, timestamp);
		storage.set(CTQ.EKEY_BN, bn);
		storage.set(CTQ.EKEY_B, b);
		storage.set(CTQ.EKEY_TYPE, type);
		storage.set(CTQ.EKEY_P, p);
		
		// The current offset is saved next to the cached texts so that readObject can tell whether
		// they are still valid.
		storage.set(CTQ.EKEY_TIMEZONE, CalendarUtil.TIMEZONE_OFFSET);
		storage.set(CTQ.EKEY_CACHE_TIME, cache_sent_time_text);
		storage.set(CTQ.EKEY_CACHE_DATE, cache_sent_date_text);
	}
}
