package com.fentabex.pushclient.sync;

/**
 * Decides per sync id whether data needs syncing; here it always answers false.
 */
public class SyncLocator {

	/**
	 * @param syncid
	 * @return true if data requires to sync
	 */
	public boolean is_required_to_sync(String syncid) {
		return false;
	}
	
}
