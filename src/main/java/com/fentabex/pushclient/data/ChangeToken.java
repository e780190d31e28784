/*
 * Holds a change record (a nested identifier, an operation state, a store id and optional extra
 * strings) and saves or restores it through a DataMap keyed by small integers; the nested
 * identifier shares that map.
 */
package com.fentabex.pushclient.data;

import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.Persistable2;

import java.io.IOException;

public class ChangeToken implements Persistable2 {
	private static final int STOREKEY_EXTRA = 100;

	/**
	 * Extra strings take consecutive keys from here, e.g. three strings go to keys 101 to 103
	 * while key 100 holds the count 3.
	 */
	private static final int STOREKEY_EXTRA_START = STOREKEY_EXTRA + 1;

	private static final int STOREKEY_STORE_ID = 99;

	private static final int STOREKEY_STATE = 98;

	public String[] extra;

	public Persistable2 unique_id;

	/**
	 * operation type
	 */
	public int state;

	public long store_id;

	public ChangeToken() {
	}

	public ChangeToken(Persistable2 unique_id, int state, long store_id) {
		this.unique_id = unique_id;
		this.state = state;
		this.store_id = store_id;
	}

	public void readObject(DataMap in) throws IOException {
		// unique_id must already be set, because this fills the existing object.
		this.unique_id.readObject(in);
		
		this.store_id = in.get(STOREKEY_STORE_ID, 0L);
		this.state = in.get(STOREKEY_STATE, 0);

		// A missing count reads as -1 and leaves extra unchanged; missing string keys read as
		// empty strings.
		int size = in.get(STOREKEY_EXTRA, -1);
		if (size != -1) {
			this.extra = new String[size];
			for (int i = 0; i < extra.length; i++) {
				this.extra[i] = in.get(i + STOREKEY_EXTRA_START, "");
			}
		}
	}

	public void writeObject(DataMap out) throws IOException {
		this.unique_id.writeObject(out);
		
		out.set(STOREKEY_STORE_ID, this.store_id);
		out.set(STOREKEY_STATE, this.state);

		// A null extra writes no count, so reading back leaves extra untouched.
		if (this.extra != null) {
			int size = this.extra.length;

			out.set(STOREKEY_EXTRA, size);

			for (int i = 0; i < this.extra.length; i++) {
				out.set(i + STOREKEY_EXTRA_START, this.extra[i]);
			}
		}
	}

}
