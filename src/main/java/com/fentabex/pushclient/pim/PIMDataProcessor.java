/*
 * Factory and change hooks for PIM data. create picks the summary subclass for a type id. The add,
 * update and delete hooks copy the item's origin into the change token as a one-element string
 * array. Group types get no change tokens and are not saved.
 */
package com.fentabex.pushclient.pim;

import com.fentabex.pushclient.data.ChangeToken;
import com.fentabex.pushclient.data.DataList;
import com.fentabex.pushclient.data.DataProcessor;
import com.fentabex.pushclient.data.DataSummary;
import com.syvino.mobile.util.UUID;

public class PIMDataProcessor implements DataProcessor {
	public DataSummary create(int id) {
		PIMSummary pim;
		switch (id) {
		default:
			pim = new PIMSummary();
			break;
		case PIMConstants.PIM_CONTACT:
			pim = new PIMContact();
			break;
		case PIMConstants.PIM_CALENDAR:
			pim = new PIMCalendar();
			break;
		case PIMConstants.PIM_GROUP_LIST:
			// Group types return before the id is assigned, so their id field keeps whatever the
			// constructor left.
			return new PIMGroupListItem();
		case PIMConstants.PIM_GROUP:
			return new PIMGroup();
		}
		// Contacts, calendars and every other id, tasks and notes included, get the id set here.
		pim.id = id;
		return pim;
	}

	public void update(int id, DataSummary summary, ChangeToken token) {
		if (summary instanceof PIMSummary) {
			PIMSummary pim = (PIMSummary) summary;
			token.extra = new String[]{String.valueOf(pim.origin)};
		}
	}

	public void add(int id, DataSummary summary, ChangeToken token) {
		if (summary instanceof PIMSummary) {
			PIMSummary pim = (PIMSummary) summary;
			token.extra = new String[]{String.valueOf(pim.origin)};
		}
	}

	public void delete(int id) {
	}
	
	public ChangeToken create_token() {
		ChangeToken token = new ChangeToken();
		// Each token gets a new UUID.
		token.unique_id = new UUID();
		return token;
	}

	public void delete(int id, DataSummary summary, ChangeToken token) {
		if (summary instanceof PIMSummary) {
			PIMSummary pim = (PIMSummary) summary;
			token.extra = new String[]{String.valueOf(pim.origin)};
		}
	}

	public boolean support_change_token(int id) {
		switch (id) {
		case PIMConstants.PIM_GROUP:
		case PIMConstants.PIM_GROUP_LIST:
			return false;
		}
		return true;
	}

	public boolean save_data(int id) {
		switch (id) {
		case PIMConstants.PIM_GROUP:
		case PIMConstants.PIM_GROUP_LIST:
			return false;
		}
		return true;
	}

	public void onCommit(DataList list, int id) {}
}
