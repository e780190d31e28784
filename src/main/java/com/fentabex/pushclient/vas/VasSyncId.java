/*
 * Holds a single sync id, VAS_POINT_HISTORY, set to 100.
 */
package com.fentabex.pushclient.vas;

public interface VasSyncId {
	public static final int VAS_POINT_HISTORY = 100;
}
