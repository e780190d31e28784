/*
 * Tracks sync state for each type and runs searches through the service queue. A DataMap holds the
 * last sync id for each type id and outbound-sync flags under operation plus 100. It is loaded at
 * construction and saved whenever a sync id is set. search and search2 post a message to the
 * queue, and invoke later filters the items and calls the target back with the matches.
 */
package com.fentabex.pushclient.pim;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.data.DataList;
import com.fentabex.pushclient.data.DataLocator;
import com.fentabex.pushclient.data.DataSummary;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.pushclient.service.ServiceProvider;
import com.fentabex.pushclient.sync.SyncLocator;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.msmq.MessageQueue;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;

public class PIMLocator extends SyncLocator implements IDispatchable, ServiceProvider {
	public static final String CONTEXT				= "locator.pim";
	public static final int USER_SEARCH				= 1001;
	public static final int USER_SEARCH_COMPLETE	= 1002;
	public static final int USER_SEARCH2			= 1003;
	/**
	 * False until update_configuration runs, and while false both sync checks report false.
	 */
	boolean pim_sync_enabled;
	DataMap map = new DataMap();

	public PIMLocator() {
		ApplicationContext.setAttribute(CONTEXT, this);

		// The same 1 is passed to save_sync, so loading and saving use one stored map.
		DataLocator.load_sync(1, map);
	}

	public boolean is_required_to_sync(int id, String syncid) {
		String current_syncid = map.get(id, "");
		// Sync ids compare as strings: stored "0041" and incoming "0042" give true, and a missing
		// id reads as "", older than any non-empty one.
		return pim_sync_enabled && current_syncid.compareTo(syncid) < 0;
	}

	public String get_syncid(int id) {
		return map.get(id, "");
	}

	public void set_syncid(int id, String syncid) {
		map.set(id, syncid);
		DataLocator.save_sync(1, map);
	}

	public void set_outbound_sync_required(int operation, boolean value) {
		// Only changes the map in memory; it is written out on the next set_syncid.
		map.set(operation + 100, value ? 1 : 0);
	}

	public boolean is_outbound_sync_required(int operation) {
		return pim_sync_enabled && map.get(operation + 100, 0) == 1; 
	}

	public void search(IDispatchable target, int id, DataList items, String search) {
		MessageQueue queue = (MessageQueue) ApplicationContext.getAttribute("service.queue");
		// Posts USER_SEARCH with items, search and target as the three params that invoke unpacks.
		queue.postMessage(this, 900001, USER_SEARCH, id, 0, items, search, target);
	}

	public void search2(IDispatchable target, int id, FastList items, String search) {
		MessageQueue queue = (MessageQueue) ApplicationContext.getAttribute("service.queue");
		queue.postMessage(this, 900001, USER_SEARCH2, id, 0, items, search, target);
	}

	public int invoke(int version, int operation, int part, int id, Object param1, Object param2, Object param3) {
		switch (version) {
		case 900001:
			switch (operation) {
			case USER_SEARCH: {
				DataList items = (DataList) param1;
				String search = (String) param2;
				// Lower-cased once here, since PIMContact.matches compares against lower-cased
				// fields; the listener still gets the original text in param2.
				search = search.toLowerCase();
				FastList results = new FastList();
				for (int i = 0; i < items.items.size(); i ++) {
					DataSummary data_summary = (DataSummary) items.items.elementAt(i);
					if (data_summary.matches(search)) {
						results.addElement(data_summary);
					}
				}
				IDispatchable listener = (IDispatchable) param3;
				listener.invoke(version, USER_SEARCH_COMPLETE, 0, 0, results, param2, null);
				break; }
			case USER_SEARCH2: {
				FastList items = (FastList) param1;
				String search = (String) param2;
				search = search.toLowerCase();
				FastList results = new FastList();
				for (int i = 0; i < items.size(); i ++) {
					DataSummary data_summary = (DataSummary) items.elementAt(i);
					if (data_summary.matches(search)) {
						results.addElement(data_summary);
					}
				}
				IDispatchable listener = (IDispatchable) param3;
				listener.invoke(version, USER_SEARCH_COMPLETE, 0, 0, results, param2, null);
				break; }
			}
			break;
		}

		// Unknown versions or operations are ignored, and 0 is always returned.
		return 0;
	}

	public void install(PushClientService service) {
	}

	public void update_configuration(DataMap config) {
		this.pim_sync_enabled = config.get(5000, true);
	}

	public long service_idle(long idle) {
		return 0;
	}

	public void delete_all() {
		// Resets state in memory only; nothing is saved until set_syncid.
		map = new DataMap();
	}
}
