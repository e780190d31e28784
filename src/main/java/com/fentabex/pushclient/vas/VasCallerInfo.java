/*
 * Declares default caller keys: 100 and 101 for A, and 200 and 201 for DCALLER_A.
 */
package com.fentabex.pushclient.vas;

public interface VasCallerInfo {
	public static final int EKEY_DEFAULT_CALLER_A=100;
	public static final int EKEY_DEFAULT_CALLER_A_PREFIX=101;
	public static final int EKEY_DEFAULT_DCALLER_A=200;
	public static final int EKEY_DEFAULT_DCALLER_A_PREFIX=201;
}
