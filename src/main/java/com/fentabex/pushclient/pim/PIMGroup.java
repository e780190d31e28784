/*
 * Summary of a group member with name, email, mobile and group text. The EKEY constants serve both
 * as DataItem keys in create and as DataMap store keys. The unique id is a String2 wrapping the
 * item's id string and is written back as its raw id.
 */
package com.fentabex.pushclient.pim;

import com.fentabex.pushclient.data.DataItem;
import com.fentabex.pushclient.data.DataSummary;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.String2;

import java.io.IOException;

public class PIMGroup extends DataSummary {
	public static final int EKEY_UUID	= 100000 + 10;
	public static final int EKEY_NAME	= 100000 + 11;
	public static final int EKEY_EMAIL	= 100000 + 12;
	public static final int EKEY_MOBILE	= 100000 + 13;
	public static final int EKEY_GROUP	= 100000 + 14;

	public String name;
	public String email;
	public String mobile;
	public String group;

	public void create(int item_operation, DataItem data_item) {
		this.unique_id = new String2((String) data_item.get(990099002, ""));
		this.name = (String) data_item.get(EKEY_NAME, "");
		this.email = (String) data_item.get(EKEY_EMAIL, "");
		this.mobile = (String) data_item.get(EKEY_MOBILE, "");
		this.group = (String) data_item.get(EKEY_GROUP, "");
	}

	public void copy(DataSummary data_summary) {
		;
	}

	public int compareTo(Object o) {
		PIMGroup other = (PIMGroup) o;
		// Negated so groups sort by name in descending order.
		return -name.compareTo(other.name);
	}

	/**
	 * Matching is case-sensitive over name, email and mobile; group is not searched.
	 */
	public boolean matches(String search) {
		return name.indexOf(search) != -1 ||
			email.indexOf(search) != -1 ||
			mobile.indexOf(search) != -1;
	}

	public void readObject(DataMap input) throws IOException {
		super.readObject(input);
		this.unique_id = new String2(input.get(EKEY_UUID, ""));
		this.name = input.get(EKEY_NAME, "");
		this.email = input.get(EKEY_EMAIL, "");
		this.mobile = input.get(EKEY_MOBILE, "");
		this.group = input.get(EKEY_GROUP, "");
	}

	public void writeObject(DataMap output) throws IOException {
		super.writeObject(output);
		// The cast relies on unique_id being a String2, as create and readObject set it.
		output.set(EKEY_UUID, ((String2) this.unique_id).id);
		output.set(EKEY_NAME, name);
		output.set(EKEY_EMAIL, email);
		output.set(EKEY_MOBILE, mobile);
		output.set(EKEY_GROUP, group);
	}
}
