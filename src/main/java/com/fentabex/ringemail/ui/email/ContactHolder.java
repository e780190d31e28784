package com.fentabex.ringemail.ui.email;

import java.util.Vector;

/**
 * The recipients a picker hands back to the composer through the "temp-contact" attribute.
 */
public class ContactHolder {

	public Vector<ContactHolderItem> data = new Vector<ContactHolderItem>();

	public void addContact(ContactHolderItem item) {
		data.add(item);
	}
}
