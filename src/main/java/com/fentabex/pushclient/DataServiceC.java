package com.fentabex.pushclient;

/**
 * record id entires
 *
 */
public interface DataServiceC {
	/**
	 * pim contact data index
	 */
	int DATA_SERVICE_PIM_CONTACT=0;
	
	/**
	 * pim calendar index
	 */
	int DATA_SERVICE_PIM_CALENDAR=1;
	
	/**
	 * pim task index
	 */
	int DATA_SERVICE_PIM_TASK=2;
	
	/**
	 * pim note index
	 */
	int DATA_SERVICE_PIM_NOTE=3;

	/**
	 * point history
	 */
	int DATA_SERVICE_POINT_HISTORY=4;

	/**
	 * call history
	 */
	int DATA_SERVICE_CALL_HISTORY=5;
	
	/**
	 * sms history
	 */
	int DATA_SERVICE_SMS_HISTORY=6;

	/**
	 * pim group
	 */
	int DATA_SERVICE_PIM_GROUP=7;

	/**
	 * pim group list
	 */
	int DATA_SERVICE_PIM_GROUP_LIST=8;
	
	/**
	 * direct call history
	 */
	int DATA_SERVICE_DCALL_HISTORY=9;
	
	/**
	 * incoming call history
	 */
	int DATA_SERVICE_INCOMING_CALL_HISTORY=10;
}
