package com.fentabex.pushclient;

/**
 * system  space related record id information
 */
public interface SystemSpaceC {
	/**
	 * vas sync id
	 */
	int VAS_SYNCID=10;
	
	/**
	 * callsms info
	 */
	int VAS_CALLSMS_INFO=11;
	
	/**
	 * direct call info
	 */
	int VAS_DCALL_INFO=12;
}
