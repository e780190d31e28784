/*
 * A DataMap record linked to its summary; EKEY_PRIMARY_KEY holds the record id DataLocator
 * assigns.
 */
package com.fentabex.pushclient.data;

import com.syvino.mobile.util.DataMap;

public class DataItem extends DataMap {
	public static final int STOREKEY_ACTION = 990099001;
	public static final int STOREKEY_UUID = 990099002;
	
	public static final int EKEY_PRIMARY_KEY = 65534;

	public DataSummary summary;
}
