/*
 * Supplies AccountPointHistorySummary objects for the point history items that the data service
 * holds under the id AccountPointService installs it with. The token, add, update and both delete
 * methods throw RuntimeException, so callers must first check support_change_token, which returns
 * false, before using them. save_data also returns false, and onCommit does nothing.
 */
package com.fentabex.pushclient.vas.points;

import com.fentabex.pushclient.data.ChangeToken;
import com.fentabex.pushclient.data.DataList;
import com.fentabex.pushclient.data.DataProcessor;
import com.fentabex.pushclient.data.DataSummary;

public class AccountPointDataProcessor implements DataProcessor {

	public AccountPointDataProcessor() {}
	
	/**
	 * The id is not consulted, so each call returns a new, empty summary for the data service to
	 * fill.
	 */
	public DataSummary create(int id) {
		return new AccountPointHistorySummary();
	}
	
	public boolean support_change_token(int id) {
		return false;
	}
	
	public ChangeToken create_token() {
		throw new RuntimeException();
	}
	
	public void add(int id, DataSummary summary, ChangeToken token) {
		throw new RuntimeException();
	}
	
	public void update(int id, DataSummary summary, ChangeToken token) {
		throw new RuntimeException();
	}
	
	public void delete(int id, DataSummary summary, ChangeToken token) {
		throw new RuntimeException();
	}
	
	public void delete(int id) {
		throw new RuntimeException();
	}
	
	public boolean save_data(int id) {
		return false;
	}
	
	public void onCommit(DataList summary_list, int token_id) {}
}
