/*
 * Summary of a group list entry holding only a name and a UUID. create takes the name from the
 * contact name key, while the DataMap stores it under EKEY_NAME and splits the UUID into two long
 * fields.
 */
package com.fentabex.pushclient.pim;

import com.fentabex.pushclient.data.DataItem;
import com.fentabex.pushclient.data.DataSummary;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.Persistable2;
import com.syvino.mobile.util.UUID;

import java.io.IOException;

public class PIMGroupListItem extends DataSummary {
	public static final int EKEY_UUID	= 100000 + 10;
	public static final int EKEY_NAME	= 100000 + 11;

	/**
	 * The UUID's high and low 64 bits are stored under these keys.
	 */
	private static final int STOREKEY_UUID_HI	= 5;
	private static final int STOREKEY_UUID_LOW	= 6;

	public String name;

	public void create(int item_operation, DataItem data_item) {
		this.unique_id = (Persistable2) data_item.get(990099002);
		this.name = (String) data_item.get(PIMItem.EKEY_CONTACT_NAME, "");
	}

	public void copy(DataSummary data_summary) {
		;
	}

	public int compareTo(Object o) {
		PIMGroupListItem other = (PIMGroupListItem) o;
		// Descending name order, as in PIMGroup.
		return -name.compareTo(other.name);
	}

	public boolean matches(String search) {
		return name.indexOf(search) != -1;
	}

	public void readObject(DataMap input) throws IOException {
		super.readObject(input);
		long uuid_hi = input.get(STOREKEY_UUID_HI, 0L);
		long uuid_low = input.get(STOREKEY_UUID_LOW, 0L);
		this.unique_id = new UUID(uuid_hi, uuid_low);
		this.name = input.get(EKEY_NAME, "");
	}

	public void writeObject(DataMap output) throws IOException {
		super.writeObject(output);
		// The cast relies on unique_id being a UUID; readObject rebuilds it from the same two
		// halves.
		output.set(STOREKEY_UUID_HI, ((UUID) this.unique_id).mostSigBits);
		output.set(STOREKEY_UUID_LOW, ((UUID) this.unique_id).leastSigBits);
		output.set(EKEY_NAME, name);
	}
}
