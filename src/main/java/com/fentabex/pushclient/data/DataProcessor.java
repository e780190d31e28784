/*
 * Per-list callbacks that DataLocator and ChangesList use to create summaries and change tokens,
 * plus hooks for adding, updating, deleting and committing.
 */
package com.fentabex.pushclient.data;

public interface DataProcessor {
	
	public DataSummary create(int list_id);
	
	public void update(int list_id, DataSummary summary, ChangeToken token);
	
	public void add(int list_id, DataSummary summary, ChangeToken token);
	
	public void delete(int list_id, DataSummary summary, ChangeToken token);

	public void delete(int list_id);

	public boolean save_data(int list_id);

	public ChangeToken create_token();

	public boolean support_change_token(int list_id);

	public void onCommit(DataList list, int list_id);

}
