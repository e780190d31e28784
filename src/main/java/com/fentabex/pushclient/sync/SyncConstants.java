/*
 * Defines action codes: add is 1, update 2, delete 3.
 */
package com.fentabex.pushclient.sync;

public interface SyncConstants {
	public static final int ACTION_ADD = 1;
	public static final int ACTION_UPDATE = 2;
	public static final int ACTION_DELETE = 3;
	
}
