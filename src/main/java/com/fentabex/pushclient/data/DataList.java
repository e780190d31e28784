/*
 * In-memory list of summaries, kept both in order in items and keyed by the hash of unique_id in
 * maps. It is stored as an int count followed by one DataMap per summary. DataLocator fills items
 * while loading and writes the list back through writeObject.
 */
package com.fentabex.pushclient.data;

import com.syvino.mobile.lang.Dispatchables;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.FastMap;
import com.syvino.mobile.util.Persistable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DataList implements Persistable {
	
	public static final int USER_DATA_LIST_CREATED = 103;
	public static final int USER_REQUIRE_TO_LOAD_TEMPORARY = 101;
	public static final int USER_DATA_LIST_TEMPORARY_CREATED = 102;
	
	public static final int USER_DATA_LIST_ADDED = 10200;
	
	public static final int USER_DATA_LIST_UPDATED = 10201;
	public static final int USER_DATA_LIST_DELETED = 10202;
	
	public static final int USER_DATA_ITEM_UPDATED = 10203;
	
	public DataProcessor processor;

	public final Object LOCK = new Object();

	/**
	 * Value returned by size(). load sets it from the stored header, while add and remove set it
	 * from items.
	 */
	public int count;

	public int list_id;
	
	public int id;
	
	public boolean open;

	public FastList items = new FastList();

	public FastMap maps = new FastMap();

	public Dispatchables dispatchables = new Dispatchables();
	
	public void add(DataSummary data) {
		// Sorting is considered only when the list already holds entries.
		boolean sort_required = (items.size() != 0 && this.is_sorting_required(data));

		items.addElement(data);
		maps.set(data.unique_id.hashCode(), data);

		this.count = items.size();
		
		if (sort_required) {
			sort();
		}
	}

	/**
	 * Returns the index the summary had in items, or -1 if it was not there.
	 */
	public int remove(DataSummary data) {
		this.count = items.size() - 1;

		int index = items.indexOf(data);
		if (index != -1) {
			items.removeElementAt(index);
			maps.delete(data.unique_id.hashCode());
		}

		return index;
	}

	public DataSummary elementAt(int i) {
		return (DataSummary) items.elementAt(i);
	}

	public void setElementAt(int i, DataSummary instance) {
		items.setElementAt(instance, i);
	}

	public void reset() {
		this.items.clear();
		
		this.count = 0;
	}

	public int size() {
		return this.count;
	}

	public void sort() {
		this.items.sort();
	}

	private boolean is_sorting_required(DataSummary data) {
		return false;
	}

	/**
	 * Hands the event, this list's id, the list itself and the summary to the dispatchables.
	 */
	public void fire_event(int event, DataSummary unique_id) {
		this.dispatchables.invoke(
				5000132, 
				event, 
				this.list_id, 0, this, unique_id, null);
	}

	public void readObject(DataInputStream in) throws IOException {
		
	}

	public void writeObject(DataOutputStream out) throws IOException {
		int size = this.items.size();

		out.writeInt(size);

		DataMap map = new DataMap();
		// Sorting first and then walking from the end stores the summaries in reverse sorted
		// order; for example, sorted A, B, C is written as C, B, A.
		this.sort();

		for (int i = 0; i < size; i++) {
			map.clear();

			DataSummary summary = (DataSummary) this.items.elementAt(size - 1 - i);
			summary.writeObject(map);

			map.writeObject(out);
		}
	} 
	
	
}
