/*
 * Integer keys for the point history fields kept in DataItems and DataMaps, shared by the service
 * and the summary.
 */
package com.fentabex.pushclient.vas.points;

public interface CTQ {
	int EKEY_AID = 10; 
	int EKEY_TYPE = 11;
	int EKEY_A = 12;
	int EKEY_B = 13;
	int EKEY_BN = 14;
	int EKEY_P = 15;
	int EKEY_MSG = 16;
	int EKEY_DT = 17;
	int EKEY_TIMESTAMP = 18;
	
	int EKEY_TIMEZONE = 20;
	int EKEY_CACHE_TIME = 21;
	int EKEY_CACHE_DATE = 22;
}
