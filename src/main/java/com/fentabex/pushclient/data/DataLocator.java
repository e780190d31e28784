/*
 * Stores and caches data lists, their change lists and item records in record stores. The
 * "datamap" store holds two maps from list id to record id: one for lists and one for change
 * lists, both pointing into the "data_list" store. Item contents live in a separate store, in a
 * folder "data_content_<id>" per list, or per summary's data_location when that is set. A static
 * "datasync" store keeps 20 fixed map slots. init must run before any instance call, and load or
 * load_changes must run before commit or commit_changes so the record id is known.
 */
package com.fentabex.pushclient.data;

import com.fentabex.pushclient.ApplicationContext;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.rms.IRecordStore;
import com.syvino.mobile.rms.LocatorException;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.FastMap;

import java.io.DataInputStream;
import java.io.IOException;

public class DataLocator {
	private static final String STORE_DATA_CONTENT = "data_content_";

	private static final String STORE_DATA_LIST = "data_list";
	
	private static final String STORE_DATA_MAP = "datamap";
	
	/**
	 * Caches of lists and change lists keyed by list id. Entries stay until release drops them or
	 * clear replaces the maps.
	 */
	protected FastMap datalist;
	
	protected FastMap datachanges;

	protected DataMap datalist_map;

	protected DataMap datachanges_map;

	/**
	 * Set when the stored maps could not be read, so the empty ones never overwrite them.
	 */
	private boolean maps_unread;

	private DataService service;

	/**
	 * Reference counts per list id, so ids must be 0 to 19. When a count reaches zero in release,
	 * the cached entry is dropped without being committed.
	 */
	int[] refs = new int[20];

	int[] refs_changes = new int[20];

	static {
		// Runs once when the class loads, so the sync slots exist before any call to load_sync or
		// save_sync.
		initialize();
	}

	public void init(DataService service) {
		this.service = service;

		this.datalist = new FastMap();
		this.datachanges = new FastMap();
		
		this.datalist_map = new DataMap();
		this.datachanges_map = new DataMap();
		
		IRecordStore store = create_record_store();
		
		try {
			store.move(STORE_DATA_MAP);
			
			// An empty store gets both maps appended so the slots that the save methods write
			// later exist. Otherwise the stored maps are read back into the new empty ones.
			if (store.size() == 0) {
				store.save(-1, datalist_map);
				store.save(-1, datachanges_map);
			} else {
				store.open(1, datalist_map);
				store.open(2, datachanges_map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Work continues with empty maps. Every list then looks unsaved and gets a new record,
			// but the map itself is not written back.
			maps_unread = true;
			
		} finally {
			System2.close(store);
		}

	}

	public static void initialize() {
		IRecordStore store = ApplicationContext.createStore();
		try {
			store.move("datasync");
			
			if (store.size() == 0) {
				DataMap map = new DataMap();

				// Twenty empty maps create the slots that load_sync and save_sync address by id.
				for (int i = 0; i < 20; i++) {
					store.save(-1, map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			store.close();
		}
	}

	public void add_ref(int id) {
		refs[id]++;
	}

	public void release(int id) {
		refs[id]--;

		if (refs[id] == 0) {
			this.release_list(id);
		}
	}

	public void add_ref_changes(int id) {
		refs_changes[id]++;
	}

	public void release_changes(int id) {
		refs_changes[id]--;

		if (refs_changes[id] == 0) {
			this.release_list_changes(id);
		}
	}

	public static DataMap load_sync(int id, DataMap map) {
		IRecordStore store = ApplicationContext.createStore();
		try {
			// A null map is replaced by a new one. On a read error the map is returned as far as
			// it was filled, and the error is only printed.
			if (map == null) {
				map = new DataMap();
			}
			
			store.move("datasync");
			store.open(id, map);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			store.close();
		}
		return map;
	}

	public static void save_sync(int id, DataMap map) {
		IRecordStore store = ApplicationContext.createStore();
		try {
			store.move("datasync");
			store.save(id, map);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			store.close();
		}
	}
	
	private void save_datachanges_map() throws LocatorException, IOException {
		if (maps_unread)
			return;
		IRecordStore store = this.create_record_store();
		try {
			store.move(STORE_DATA_MAP);
			store.save(2, this.datachanges_map);
		} finally {
			System2.close(store);
		}
	}

	private void save_datalist_map() throws LocatorException, IOException {
		if (maps_unread)
			return;
		IRecordStore store = this.create_record_store();
		try {
			store.move(STORE_DATA_MAP);
			store.save(1, this.datalist_map);
		} finally {
			System2.close(store);
		}
	}
	
	public ChangesList get_changes(int list_id) throws LocatorException {
		ChangesList changes = (ChangesList) this.datachanges.get(list_id);
		if (changes == null) {
			changes = new ChangesList();
			changes.list_id = list_id;

			this.datachanges.set(list_id, changes);
		}
		return changes;
	}
	
	public ChangesList load_changes(int list_id) throws LocatorException {
		IRecordStore store = null;
		
		ChangesList changes;
		
		try {
			changes = this.get_changes(list_id);
			
			// Only the first load of a cached entry touches the store; later calls return the same
			// object.
			if (!changes.open) {
				// -1 means no record exists yet. In that case an empty change list is saved as a
				// new record, and its id is remembered in the changes map.
				long store_id = this.datachanges_map.get(list_id, -1L);
				// processor is set before store.open because ChangesList.readObject calls it to
				// create tokens.
				changes.processor = (DataProcessor) this.service.processors.get(list_id);
				
				store = this.create_record_store();
				store.move(STORE_DATA_LIST);

				if (store_id != -1) {
					store.open(store_id, changes);
				} else {
					store_id = store.save(store_id, changes);
					
					this.datachanges_map.set(list_id, store_id);
					this.save_datachanges_map();
				}
				changes.open = true;
			}
		} catch (IOException e) {
			throw new LocatorException();
		} finally {
			System2.close(store);
		}
		
		return changes;
	}

	public void commit_changes(int list_id) throws LocatorException {
		IRecordStore store = null;

		try {
			ChangesList changes = (ChangesList) this.datachanges.get(list_id);

			store = this.create_record_store();
			if (changes != null) {
				store.move(STORE_DATA_LIST);
				// Falls back to record 0 if no record id was remembered for this list.
				store.save(this.datachanges_map.get(list_id, 0L), changes);
			}
		} catch (IOException e) {
			throw new LocatorException();
		} finally {
			System2.close(store);
		}
	}

	public void release_list_changes(int list_id) {
		if (this.datachanges.has(list_id))
			this.datachanges.delete(list_id);
	}

	public void release_list(int list_id) {
		if (this.datalist.has(list_id))
			this.datalist.delete(list_id);
	}

	public DataList get_list(int list_id) throws LocatorException {
		DataList list = (DataList) this.datalist.get(list_id);
		if (list == null) {
			list = new DataList();
			list.list_id = list_id;

			this.datalist.set(list_id, list);
		}

		return list;
	}

	public DataList load(int id, IDispatchable dispatchable) throws LocatorException {
		IRecordStore store = null;

		DataList list;

		try {
			list = this.get_list(id);

			if (!list.open) {
				// -1 means this list has no record yet. It is then saved empty as a new record,
				// and that record id is stored in the lists map.
				long store_id = this.datalist_map.get(id, -1L);

				list.processor = (DataProcessor) this.service.processors.get(id);

				store = this.create_record_store();
				store.move(STORE_DATA_LIST);

				if (store_id != -1) {
					// The stream is read by hand rather than through DataList.readObject, which
					// does nothing. The first int is the count written by DataList.writeObject.
					DataInputStream in = store.openStream(store_id);
					list.count = in.readInt();

					FastList items = new FastList();
					items.ensureCapacity(list.count);
										
					/*
					 * because some application slow down when load items, it
					 * affects UI thread that increase waiting time for user to
					 * do something. So, we load 1 second and store for first
					 * part and continue once done.
					 */
					long start = System.currentTimeMillis();

					boolean dispatch_event = dispatchable!=null?true:false;
					
					boolean load_temporary = false;

					// The listener turns on early publishing by returning non-zero for
					// USER_REQUIRE_TO_LOAD_TEMPORARY.
					if (dispatch_event) {
						load_temporary = dispatchable.invoke(5000132, DataList.USER_REQUIRE_TO_LOAD_TEMPORARY, 0,
								0, null, null, null) != 0 ? true : false;
					}

					DataSummary summary;
					DataMap map = new DataMap();
					for (int i = 0; i < list.count; i++) {
						// An unreadable record is skipped, so items can end up shorter than count.
						try {
							map.clear();
							map.readObject(in);

							summary = list.processor.create(id);
							summary.readObject(map);

							items.addElement(summary);
							list.maps.set(summary.unique_id.hashCode(), summary);

							// After one second of loading, a sorted copy of what has been loaded
							// so far becomes list.items and USER_DATA_LIST_TEMPORARY_CREATED is
							// sent. Clearing load_temporary makes this happen at most once. For
							// example, if 1200 of 5000 records have been read after one second,
							// those 1200 are published.
							if (dispatch_event && load_temporary && System.currentTimeMillis() - start >= 1000) {
								load_temporary = false;
								
								// load temporary for first part of cache
								try {
									FastList temp_item = new FastList();
									temp_item.append(items.getArray(), 0, items.size());
									
									list.items = temp_item;
									list.items.sort();
		
									if (dispatchable != null)
										dispatchable.invoke(5000132, DataList.USER_DATA_LIST_TEMPORARY_CREATED, list.list_id, 0,
												list, null, null);
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} catch (IOException e) {
							// ignore exception and continue loop
						}
					}

					// Swapping in the full list replaces any temporary copy that was handed to the
					// listener.
					list.items = items;
				} else {
					store_id = store.save(store_id, list);
					
					this.datalist_map.set(id, store_id);
					this.save_datalist_map();
				}
				list.open = true;
			}
			
			// Sorting and the USER_DATA_LIST_CREATED event happen on every call, even when the
			// list was already open.
			list.items.sort();
			
			if (dispatchable != null)
				dispatchable.invoke(5000132, DataList.USER_DATA_LIST_CREATED, id, 0,
						list, null, null);
		} catch (IOException e) {
			throw new LocatorException();
		} finally {
			System2.close(store);
		}

		return list;
	}

	public void commit(int id) throws LocatorException {
		IRecordStore store = null;

		try {
			DataList list = (DataList) this.datalist.get(id);
			
			if(list!=null) {
				list.sort();
				
				store = this.create_record_store();
				store.move(STORE_DATA_LIST);
				// Saves to record 0 if the list was never loaded, just as commit_changes does.
				store.save(datalist_map.get(id, 0L), list);
			}			
		} catch (IOException e) {
			throw new LocatorException();
		} finally {
			System2.close(store);
		}
	}

	public void add(int id, DataSummary summary, DataItem item) throws LocatorException {
		IRecordStore store = this.create_data_record_store();
		try {
			store.move(STORE_DATA_CONTENT + id);

			// The record id returned by the save becomes data_sid. The primary key is set
			// afterwards, so the stored copy does not carry it; get adds it back when reading.
			summary.data_sid = store.save(-1, item);
			item.set(DataItem.EKEY_PRIMARY_KEY, summary.data_sid);
		} catch (IOException e) {
			throw new LocatorException();
		} finally {
			System2.close(store);
		}
	}

	public void get(int id, DataSummary summary, DataItem item) throws LocatorException {
		IRecordStore store = this.create_data_record_store();
		try {
			int folder = id;
			// A data_location other than -1 redirects the read to that folder. For example, id 3
			// with data_location 7 reads from "data_content_7".
			if (summary.data_location != -1) {
				folder = summary.data_location;
			}
			store.move(STORE_DATA_CONTENT + folder);
			store.open(summary.data_sid, item);
			item.summary = summary;
			item.set(DataItem.EKEY_PRIMARY_KEY, summary.data_sid);
		} catch (IOException e) {
			throw new LocatorException(e);
		} finally {
			System2.close(store);
		}
	}
	
	/**
	 * Reads by record id from the list's own folder only. item.summary is left unset, so an item
	 * read this way cannot be passed to update.
	 */
	public void get(int id, int store_id, DataItem item) throws LocatorException {
		IRecordStore store = this.create_data_record_store();
		try {
			int folder = id;
			
			store.move(STORE_DATA_CONTENT + folder);
			store.open(store_id, item);
			
			item.set(DataItem.EKEY_PRIMARY_KEY, store_id);
		} catch (IOException e) {
			throw new LocatorException();
		} finally {
			System2.close(store);
		}
	}

	public void update(int id, DataItem item) throws LocatorException {
		IRecordStore store = this.create_data_record_store();
		try {
			// Writes back to the record id the item was read with, or 0 if that is missing.
			// item.summary must be set, as the get that takes a summary does.
			int sid = item.get(DataItem.EKEY_PRIMARY_KEY, 0);
			int folder = id;
			if (item.summary.data_location != -1) {
				folder = item.summary.data_location;
			}
			store.move(STORE_DATA_CONTENT + folder);
			store.save(sid, item);
		} catch (IOException e) {
			throw new LocatorException();
		} finally {
			System2.close(store);
		}
	}

	public void remove(int id, DataSummary summary) throws LocatorException {
		IRecordStore store = this.create_data_record_store();
		try {
			if (summary.data_location != -1)
				id = summary.data_location;

			store.move(STORE_DATA_CONTENT + id);
			store.remove(summary.data_sid);
		} finally {
			System2.close(store);
		}
	}

	/**
	 * Each summary may live in a different folder, so the store moves to the right folder for
	 * every entry.
	 */
	public void remove(int id, FastList summary) throws LocatorException {
		IRecordStore store = this.create_data_record_store();
		try {
			DataSummary s;
			int dst_folder;
			for (int i = 0; i < summary.size(); i++) {
				s = (DataSummary) summary.elementAt(i);
				
				dst_folder = id; 
				
				if (s.data_location != -1) {
					dst_folder = s.data_location; 
				}

				store.move(STORE_DATA_CONTENT + dst_folder);
				store.remove(s.data_sid);
			}
		} finally {
			System2.close(store);
		}
	}

	protected IRecordStore create_record_store() {
		// The store class is named by a property and created by name. One property chooses the
		// store for maps and lists, the other the store for item records.
		return (IRecordStore) System2.newInstance(ApplicationContext.getProperty("recordstore.common", ""));
	}

	protected IRecordStore create_data_record_store() {
		return (IRecordStore) System2.newInstance(ApplicationContext.getProperty("recordstore.compressed", ""));
	}

	public void explain() {
	}
	
	public void clear() {
		IRecordStore store = null;
		try {
			store = ApplicationContext.createStore();
			
			// Wipes the sync slots; the initialize call below then recreates the 20 empty ones.
			store.move("datasync");
			store.remove();
		} catch (LocatorException ioe) {
			ioe.printStackTrace();
		} finally {
			System2.close(store);
		}
		
		initialize();
		
		store = null;
		
		try {
			store = this.create_record_store();
			store.move(STORE_DATA_LIST);
			store.remove();
		} catch (LocatorException e) {
			e.printStackTrace();
		} finally {
			System2.close(store);
		}
		
		
		// Content folders are found through the list ids in datalist_map, so this must run before
		// that map is replaced below.
		FastMap.HashIterator itr = this.datalist_map.itr();
		while(itr.hasNext()) {
			FastMap.Entry next = (FastMap.Entry) itr.next();
			
			try {
				store = this.create_data_record_store();
				store.move(STORE_DATA_CONTENT + next.key);
				store.remove();
			} catch (LocatorException e) {
				e.printStackTrace();
			} finally {
				System2.close(store);
			}
		}
		
		store = this.create_record_store();
		
		try {
			// New caches detach any DataList or ChangesList that callers still hold. commit no
			// longer finds those objects, so they are not saved.
			this.datalist_map = new DataMap();
			this.datachanges_map = new DataMap();
			
			this.datalist = new FastMap();
			this.datachanges = new FastMap();
			
			store.move(STORE_DATA_MAP);
			store.remove();
			store.close();
			
			// Both maps are appended again in the order init reads them back. Clearing maps_unread
			// lets later saves write them.
			store.move(STORE_DATA_MAP);
				
			store.save(-1, this.datalist_map);
			store.save(-1, this.datachanges_map);
			maps_unread = false;
			
			store.close();
			store = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System2.close(store);
		}
	}
}
