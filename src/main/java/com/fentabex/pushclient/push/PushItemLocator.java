/*
 * Keeps push alert data in record stores: eight folder summary lists, an inbox, a list of pending
 * update actions, and the alert bodies, which go in one store per folder. Folder lists and the
 * update list are cached in memory and loaded lazily, and nothing is written back until commit,
 * commit_updates or commit_inbox is called. Each method opens a fresh store whose implementation
 * class comes from an application property, switches to a named store with move, and closes it in
 * finally. Call init before anything else, because it allocates the folder cache and seeds the
 * stores on first run.
 */
package com.fentabex.pushclient.push;

import com.fentabex.pushclient.ApplicationContext;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.rms.IRecordStore;
import com.syvino.mobile.rms.LocatorException;
import com.syvino.mobile.rms.RecordStoreHelper;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PushItemLocator {
	/**
	 * list and commit address folder n as record n+1 of the summary store, so the eight records
	 * seeded in init must line up with folders 0 to 7.
	 */
	private static final int PUSHITEM_FOLDER_NUM = 8;

	private static final String STORE_NAME_SUMMARY = "alert_summaries";
	private static final String STORE_NAME_UPDATE = "alert_updates";
	/**
	 * Suffixed with a folder number, so folder 3 uses alert_data_3.
	 */
	private static final String STORE_NAME_ALERT = "alert_data_";
	private static final String STORE_INBOX = "inbox";

	/**
	 * A null slot means that folder has not been loaded yet; list fills it on first use.
	 */
	protected SummaryList[] folders;

	protected Inbox inbox;

	/**
	 * Stays null until list_updates reads it from storage.
	 */
	protected FastList updates;

	private PushItemService service; 


	/**
	 * Exceptions are printed rather than thrown, so a storage failure leaves an empty inbox and
	 * still returns normally.
	 */
	public void init(PushItemService service) {
		this.service = service;
		folders = new SummaryList[PUSHITEM_FOLDER_NUM]; 
		inbox = new Inbox();
		updates = null;

		SummaryList defaultSummary = new SummaryList();

		IRecordStore writer = createSummaryRecordStore();

		try {
			writer.move(STORE_NAME_SUMMARY);

			// An empty summary store means first run: seed it with eight default summaries, an
			// inbox record and an update record. Otherwise only the inbox needs loading.
			if (writer.size() == 0) {
    			writer.save(-1L, defaultSummary);
                writer.save(-1L, defaultSummary);
                writer.save(-1L, defaultSummary);
                writer.save(-1L, defaultSummary);
                writer.save(-1L, defaultSummary);
                writer.save(-1L, defaultSummary);
                writer.save(-1L, defaultSummary);
                writer.save(-1L, defaultSummary);

                writer.move(STORE_INBOX);
                writer.save(-1L, inbox);

                writer.move(STORE_NAME_UPDATE);
                // list_updates reads record 1 of this store beginning with an int count, so the
                // seeded record must exist before that method is called.
                writer.save(-1L, RecordStoreHelper.ZERO());
			} else {
				writer.move(STORE_INBOX);
				writer.open(1, inbox);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System2.close(writer);
		}
	}

	/**
	 * On a cache miss, the folder's summary is built, its dispatch flag is set from the service
	 * result, and its saved state is read from record folder+1. On a hit, a nonzero service result
	 * triggers a second service call with a different argument.
	 */
	public SummaryList list(int folder) throws LocatorException {
		IRecordStore writer = null;
		try {

			if (folders[folder] == null) {
				folders[folder] = new SummaryList();
				folders[folder].folder = folder;
				folders[folder].service = service; 
				folders[folder].dispatch = service.invoke(900002, 1, folder, 0, folders[folder], null, null) == 1;

				writer = createSummaryRecordStore();
				writer.move(STORE_NAME_SUMMARY);
				writer.open(folder + 1, folders[folder]);
			} 
			else {
				if(service.invoke(900002, 1, folder, 0, folders[folder], null, null) != 0) 
					service.invoke(900002, 3, folder, 0, folders[folder], null, null);
			} 

			return folders[folder];
		} catch (IOException e) {
			throw new LocatorException();
		} finally {
			System2.close(writer);
		}
	}

	/**
	 * Does nothing for a folder that has never been loaded, so unloaded folders are never
	 * overwritten with defaults.
	 */
	public void commit(int folder) throws LocatorException {
		IRecordStore writer = null;
		try {
			if (folders[folder] != null) {
				writer = createSummaryRecordStore();
				writer.move(STORE_NAME_SUMMARY);
				writer.save(folder + 1, folders[folder]);
			}
		} catch (IOException e) {
			throw new LocatorException();
		} finally {
			System2.close(writer);
		}
	}

	int PUSH_SUMMARY_CREATED_FOR_TEMPORARY = 1;

	/**
	 * The record id returned by save is stored in both summary.alert_sid and item field 1. get and
	 * update rely on that id later.
	 */
	public void add(PushSummary summary, PushItem item) throws LocatorException {
		IRecordStore writer = createRecordStore();

		try {

			writer.move(STORE_NAME_ALERT + summary.type);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			item.writeObject(new DataOutputStream(out));

			summary.alert_sid = writer.save(-1L, item);

			item.set(1, summary.alert_sid);
		} catch (IOException e) {
			throw new LocatorException();
		} finally {
			System2.close(writer);
		}
	}

	/**
	 * The store is chosen by alert_location when it is set. For example, a summary moved from
	 * folder 2 to folder 5 has type 5 and alert_location 2, so its body is read from alert_data_2.
	 */
	public void get(PushSummary summary, PushItem item) throws LocatorException {
		IRecordStore writer = createRecordStore();

		try {
			int folder = summary.type ;

			if(summary.alert_location != -1) 
				folder = summary.alert_location; 
			
			System.out.println("PIL : " + summary.type + " , " + summary.alert_location + " , " + summary.alert_sid);
			writer.move(STORE_NAME_ALERT + folder);
			writer.open(summary.alert_sid, item);

			item.summary = summary;
			item.set(1, summary.alert_sid);
		} catch (IOException e) {
			throw new LocatorException();
		} finally {
			System2.close(writer);
		}
	}

	/**
	 * Only the stored bodies are deleted; the summaries stay in their folder lists.
	 */
	public void remove(FastList list) throws LocatorException {
		IRecordStore writer = createRecordStore();

		try {
			for (int i = 0; i < list.size(); i++) {
				PushSummary s = (PushSummary)list.elementAt(i);
				int dst_folder = s.type; 

				if(s.alert_location != -1)
					dst_folder = s.alert_location; 

				writer.move(STORE_NAME_ALERT + dst_folder);
				writer.remove(s.alert_sid);
			}
		} finally {
			System2.close(writer);
		}
	}

	public void remove(PushSummary summary) throws LocatorException {
		IRecordStore writer = createRecordStore();

		try {
			int folder = summary.type;

			if(summary.alert_location != -1)
				folder =  summary.alert_location; 

			writer.move(STORE_NAME_ALERT + folder);
			writer.remove(summary.alert_sid);
		} finally {
			System2.close(writer);
		}
	}

	/**
	 * The folder must already be loaded through list, because its slot is dereferenced directly.
	 * Bodies are deleted first, then the summary list is reset.
	 */
	public void remove(int folder) throws LocatorException {
		IRecordStore writer = createRecordStore();
		try {
			for (int i = 0; i < folders[folder].items.size(); i++) {
				PushSummary s = (PushSummary)folders[folder].items.elementAt(i);
				int dst_folder = s.type; 

				if(s.alert_location != -1) { 					
					dst_folder = s.alert_location; 					
				}								

				writer.move(STORE_NAME_ALERT + dst_folder);
				writer.remove(s.alert_sid);
			}

			folders[folder].reset();
		} finally {
			System2.close(writer);
		}
	}

	/**
	 * Overwrites the record whose id add or get placed in item field 1.
	 */
	public void update(PushItem item) throws LocatorException {
		IRecordStore writer = createRecordStore();

		try {
			int folder   = item.summary.type;
			int id       = item.get(1, 0);

			if(item.summary.alert_location != -1) 
				folder = item.summary.alert_location; 

			writer.move(STORE_NAME_ALERT + folder);
			writer.save(id, item);
		} catch (IOException e) {
			throw new LocatorException();
		} finally {
			System2.close(writer);
		}
	}

	/**
	 * Only metadata changes; the body stays in its original store. Because alert_location is set
	 * just once, moving from 2 to 5 and then to 7 leaves alert_location 2 and type 7.
	 */
	public void move_summary(PushSummary summary, int dst_folder) throws LocatorException {
		// 이전 위치를 기억해 둔다. 

		if(summary.alert_location == -1) 
			summary.alert_location = summary.type; 

		summary.type = dst_folder; 
	}

	/**
	 * Both folders must be loaded. Items and counts move in memory only, and each summary keeps
	 * its type and location, so the bodies can still be found. Commit both folders to persist the
	 * move.
	 */
	public void move_folder(int src_folder, int dst_folder) throws LocatorException {
		folders[dst_folder].items.append(folders[src_folder].items);
		folders[dst_folder].unread += folders[src_folder].unread;
		folders[dst_folder].total  += folders[src_folder].total;
		folders[src_folder].reset();
	}

	/**
	 * Record layout: an int count, then one serialized DataMap per action. After the first load,
	 * the same cached list is returned.
	 */
	public FastList list_updates() throws LocatorException {
		IRecordStore writer = null;

		try {
			if(updates == null) {
				writer = createSummaryRecordStore();

				writer.move(STORE_NAME_UPDATE);

				DataInputStream in = writer.openStream(1);

				int size = in.readInt();
				updates = new FastList(size);

				DataMap map = new DataMap();

				for(int i = 0; i < size; i++) {
					map.clear();

					map.readObject(in);
					PushActionInfo action = new PushActionInfo();
					action.readObject(map);

					updates.addElement(action);
				}
			}

			return updates;
		} catch (IOException e) {
			throw new LocatorException();
		} finally {
			System2.close(writer);            
		}
	}

	/**
	 * Writes the list back in the same count-then-maps layout that list_updates reads. Does
	 * nothing if the list was never loaded.
	 */
	public void commit_updates() throws LocatorException {
		IRecordStore writer = null;

		try {
			if(updates != null) {
				writer = createSummaryRecordStore();

				writer.move(STORE_NAME_UPDATE);

				ByteBuffer bb = new ByteBuffer();
				DataOutputStream out = new DataOutputStream(bb);
				int size = updates.size();
				out.writeInt(size); 

				DataMap map = new DataMap();
				for(int i = 0; i < size; i++) {
					map.clear();

					PushActionInfo action = (PushActionInfo)updates.elementAt(i);
					action.writeObject(map);
					map.writeObject(out);
				}

				writer.save(1, bb);
			}
		} catch (IOException e) {
			throw new LocatorException();
		} finally {
			System2.close(writer);
		}
	}

	/**
	 * Needs the list loaded through list_updates first, since updates is dereferenced directly.
	 */
	public void reset_updates() {
		for(int i = 0; i < updates.size(); i++) {
			((PushActionInfo)updates.elementAt(i)).sending = false; 
		}
	}

	public Inbox get_inbox() { return inbox; }

	public void commit_inbox() throws LocatorException {
		IRecordStore writer = createSummaryRecordStore();
		try {
			writer.move(STORE_INBOX);
			writer.save(1, inbox);
		} catch (IOException e) {
			throw new LocatorException();
		} finally {
			System2.close(writer);
		}
	}

	public PushItem createItem() {
		return new PushItem();
	}

	public PushSummary createSummary() {
		return new PushSummary();
	}

	public PushActionInfo createActionInfo() {
		return new PushActionInfo();
	}

	/**
	 * Summary, inbox and update stores use the class named by recordstore.common. Alert bodies use
	 * recordstore.compressed instead.
	 */
	protected IRecordStore createSummaryRecordStore() {
		return (IRecordStore)System2.newInstance(ApplicationContext.getProperty("recordstore.common", ""));
	}

	protected IRecordStore createRecordStore() {
		return (IRecordStore)System2.newInstance(ApplicationContext.getProperty("recordstore.compressed", ""));
	}

	/**
	 * Clears the cache and counters, deletes each folder's alert store, then rebuilds the update,
	 * summary and inbox stores in the same layout init seeds. Errors are printed, not thrown.
	 */
	public void remove_all() {

		try {
			IRecordStore recordStore = createRecordStore();

			for (int i = 0; i < PUSHITEM_FOLDER_NUM; i++) {
				// Inbox counters are indexed by folder number, 0 to 7.
				inbox.total[i] = 0;
				inbox.unread[i] = 0;
				folders[i] = null;
				String name = STORE_NAME_ALERT + i;
				erase(recordStore, name);
			}

			SummaryList defaultSummary = new SummaryList();

			IRecordStore writer = createSummaryRecordStore();

			erase(writer, STORE_NAME_UPDATE);

			try {
				writer.move(STORE_NAME_UPDATE);
				writer.save(-1L, RecordStoreHelper.ZERO());
			} finally {
				System2.close(writer);
			}

			erase(writer, STORE_NAME_SUMMARY);

			try {
				writer.move(STORE_NAME_SUMMARY);
				writer.save(-1L, defaultSummary);
				writer.save(-1L, defaultSummary);
				writer.save(-1L, defaultSummary);
				writer.save(-1L, defaultSummary);
				writer.save(-1L, defaultSummary);
				writer.save(-1L, defaultSummary);
				writer.save(-1L, defaultSummary);
				writer.save(-1L, defaultSummary);
			} finally {
				System2.close(writer);
			}

			erase(writer, STORE_INBOX);

			try {
				writer.move(STORE_INBOX);
				writer.save(-1L, inbox);
			} finally {
				System2.close(writer);
			}

			// The cached list is emptied rather than set to null, so list_updates keeps returning
			// it without rereading storage.
			if (updates != null) updates.removeAllElements(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the whole named store. A failure is printed and ignored, and the store is closed in
	 * every case.
	 */
	private void erase(IRecordStore store, String name) {
		try {
			store.move(name);
			store.remove();
		} catch (LocatorException e) {
			e.printStackTrace();  
		} finally {
			System2.close(store);
		}
	}
}
