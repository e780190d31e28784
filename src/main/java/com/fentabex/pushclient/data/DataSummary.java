/*
 * Base for category-specific summaries that a processor creates, that create fills from a
 * DataItem, and that are copied through a writeObject/readObject DataMap round trip. Only data_sid
 * and data_location are persisted here, and summaries sort by data_sid.
 */
package com.fentabex.pushclient.data;

import com.syvino.mobile.lang.Comparable2;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.Persistable2;

import java.io.IOException;

public abstract class DataSummary implements Persistable2, Comparable2{

	public Persistable2 unique_id;
	public long data_sid;
	public int data_location = -1;
	private final static int STOREKEY_DATA_SID = 9011000;
	private final static int STOREKEY_DATA_LOCATION = 9011001;

	//abstract of create summary
	public abstract void create(int category, DataItem data_item);
	public abstract boolean matches(String query);
	
	@Override
	public int compareTo(Object that) {
		DataSummary another = (DataSummary)that;
		// Returns -1, 0 or 1; e.g. data_sid 5 against 9 gives -1.
		return this.data_sid < another.data_sid ? -1 : (this.data_sid == another.data_sid ? 0 : 1);
	}
	
	@Override
	public void readObject(DataMap from) throws IOException{
		// Missing keys read back as 0, so data_location becomes 0 rather than the field's initial
		// -1.
		data_sid = from.get(STOREKEY_DATA_SID, 0L);
		data_location = from.get(STOREKEY_DATA_LOCATION, 0);
	}
	
	@Override
	public void writeObject(DataMap to) throws IOException{
		to.set(STOREKEY_DATA_SID, data_sid);
		to.set(STOREKEY_DATA_LOCATION, data_location);
	}
	
	public abstract void copy(DataSummary source);
}
