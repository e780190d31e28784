package com.fentabex.pushclient;

/**
 * keys
 *
 */
public interface DataLocatorC  {

	/**
	 * syncid pim
	 */
	int SYNCID_PIM=1;
}
