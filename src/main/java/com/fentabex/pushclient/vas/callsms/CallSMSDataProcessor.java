/*
 * Supplies a new CallSMSHistorySummary for any scheme id and reports neither data saving nor
 * change-token support.
 */
package com.fentabex.pushclient.vas.callsms;

import com.fentabex.pushclient.data.ChangeToken;
import com.fentabex.pushclient.data.DataList;
import com.fentabex.pushclient.data.DataProcessor;
import com.fentabex.pushclient.data.DataSummary;

public class CallSMSDataProcessor implements DataProcessor {

	public DataSummary create(int scheme_id) {
		return new CallSMSHistorySummary();
	}
	
	public boolean save_data(int scheme_id) {
		return false;
	}
	
	public boolean support_change_token(int scheme_id) {
		return false;
	}	
	
	public void onCommit(DataList list, int changes) {
	}

	public ChangeToken create_token() {
		// create_token and each add, update and delete overload throw RuntimeException, while
		// support_change_token and save_data both return false.
		throw new RuntimeException();
	}

	public void add(int scheme_id, DataSummary summary, ChangeToken token) {		
		throw new RuntimeException();
	}

	public void update(int scheme_id, DataSummary summary, ChangeToken token) {
		throw new RuntimeException();
	}
	
	public void delete(int scheme_id, DataSummary summary, ChangeToken token) {
		throw new RuntimeException();
	}

	public void delete(int scheme_id) {
		throw new RuntimeException();
	}

}
