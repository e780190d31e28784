/*
 * Builds a contact summary from a synced DataItem. The display name joins first and last name, the
 * first non-blank number in NUMBER_KEYS order becomes phone, and all numbers are joined into extra
 * for searching. A cached summary that falls back to email and then to phone drives getSummary and
 * sorting. It is rebuilt after readObject because writeObject does not store it.
 */
package com.fentabex.pushclient.pim;

import com.fentabex.pushclient.data.DataItem;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.Persistable2;
import com.syvino.mobile.util.TextFormat;
import com.syvino.mobile.util.UUID;

import java.io.IOException;

public class PIMContact extends PIMSummary {
	private static final int STOREKEY_EMAIL					= 100;
	private static final int STOREKEY_CONTACT_EMAIL			= 101;
	private static final int STOREKEY_CONTACT_PHONE			= 102;
	private static final int STOREKEY_PHONE					= 104;
	private static final int STOREKEY_PHONE_KEY				= 105;
	private static final int STOREKEY_SUBTYPE				= 200;

	/**
	 * Order sets which number becomes the primary phone: mobile before home, office, second office
	 * and fax.
	 */
	public static final int[] NUMBER_KEYS = {
		PIMItem.EKEY_CONTACT_NUMBER_MOBILE,
		PIMItem.EKEY_CONTACT_NUMBER_HOME,
		PIMItem.EKEY_CONTACT_NUMBER_OFFICE,
		PIMItem.EKEY_CONTACT_NUMBER_OFFICE2,
		PIMItem.EKEY_CONTACT_NUMBER_FAX
	};

	public String email;
	public String phone = "";
	public int phone_key;
	public int subtype;
	public boolean contact_email;
	public boolean contact_phone;
	/**
	 * Display text and its lower-case form used by compareTo; both are derived and not written by
	 * writeObject.
	 */
	public String cache_summary;
	private String cache_sort_summary;

	public void create(int item_operation, DataItem data_item) {
		this.origin = data_item.get(PIMItem.EKEY_ORIGIN, 0);
		this.unique_id = (Persistable2) data_item.get(990099002);

		// Items arriving without an id get a fresh UUID.
		if (unique_id == null) {
			unique_id = UUID.create();
		}

		this.subtype = data_item.get(PIMItem.EKEY_SUBTYPE, 0);
		String first_name = (String) data_item.get(PIMItem.EKEY_CONTACT_NAME, "");
		String last_name = (String) data_item.get(PIMItem.EKEY_CONTACT_LAST_NAME, "");
		// A missing last name leaves a trailing space, removed by trim; both missing gives an
		// empty summary.
		this.setSummary(TextFormat.format("{0} {1}", first_name, last_name).trim());
		this.email = (String) data_item.get(PIMItem.EKEY_CONTACT_EMAILADDRESS, "");
		StringBuffer buffer = new StringBuffer();
		// null marks that no number has been chosen yet, so only the first non-blank value is
		// taken.
		phone = null;
		for (int i = 0; i < NUMBER_KEYS.length; i ++) {
			String value = (String) data_item.get(NUMBER_KEYS[i], "");
			if (!"".equals(value.trim()) && phone == null) {
				phone = value;
				phone_key = NUMBER_KEYS[i];
			}
			// Every number, blank or not, adds a comma first, so five keys give five fields, e.g.
			// ",555,,,,".
			buffer.append(",").append(value);
		}
		this.extra = buffer.toString();
		this.contact_email = System2.notEmpty(email);
		// The presence of any number key counts, even if its value is blank.
		this.contact_phone = data_item.contains(PIMItem.EKEY_CONTACT_NUMBER_HOME) ||
			data_item.contains(PIMItem.EKEY_CONTACT_NUMBER_MOBILE) ||
			data_item.contains(PIMItem.EKEY_CONTACT_NUMBER_OFFICE) ||
			data_item.contains(PIMItem.EKEY_CONTACT_NUMBER_OFFICE2) ||
			data_item.contains(PIMItem.EKEY_CONTACT_NUMBER_FAX);
		this.cache_summary = System2.not_empty(summary) ? summary : (System2.not_empty(email) ? email : phone);
		if (cache_summary != null) {
			this.cache_sort_summary = cache_summary.toLowerCase();
		}
		else {
			this.cache_summary = cache_sort_summary = "";
		}
	}

	public String getSummary() {
		return cache_summary;
	}

	public int compareTo(Object o) {
		PIMContact other = (PIMContact) o;
		// Compares other against this, so lists sort in descending order of the lower-case
		// summary.
		return other.cache_sort_summary.compareTo(this.cache_sort_summary);
	}

	/**
	 * search must already be lower case, as PIMLocator passes it; email and phone only match when
	 * their flags are set.
	 */
	public boolean matches(String search) {
		return (summary != null && summary.toLowerCase().indexOf(search) != -1) ||
			(contact_email && email != null && email.toLowerCase().indexOf(search) != -1) ||
			(contact_phone && phone != null && phone.toLowerCase().indexOf(search) != -1) ||
			(extra != null && extra.toLowerCase().indexOf(search) != -1);
	}

	public void readObject(DataMap input) throws IOException {
		super.readObject(input);
		this.email = input.get(STOREKEY_EMAIL, "");
		this.phone = input.get(STOREKEY_PHONE, "");
		this.phone_key = input.get(STOREKEY_PHONE_KEY, 0);
		this.subtype = input.get(STOREKEY_SUBTYPE, 0);
		this.contact_email = input.get(STOREKEY_CONTACT_EMAIL, 0) == 1;
		this.contact_phone = input.get(STOREKEY_CONTACT_PHONE, 0) == 1;
		// Rebuilt here since the caches are not persisted.
		this.cache_summary = System2.not_empty(summary) ? summary : (System2.not_empty(email) ? email : phone); 
		this.cache_sort_summary = cache_summary.toLowerCase();
	}

	public void writeObject(DataMap output) throws IOException {
		super.writeObject(output);
		output.set(STOREKEY_EMAIL, email);
		output.set(STOREKEY_PHONE, phone);
		output.set(STOREKEY_PHONE_KEY, phone_key);
		output.set(STOREKEY_SUBTYPE, subtype);
		output.set(STOREKEY_CONTACT_EMAIL, contact_email ? 1 : 0);
		output.set(STOREKEY_CONTACT_PHONE, contact_phone ? 1 : 0);
	}

	public String toString() {
		return summary == null || summary.equals("") ? email : summary;
	}
}
