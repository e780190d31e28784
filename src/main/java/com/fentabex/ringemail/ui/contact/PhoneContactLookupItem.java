package com.fentabex.ringemail.ui.contact;

/**
 * A phone contact's name with one of its e-mail addresses or numbers.
 */
public class PhoneContactLookupItem {

	public String name;
	public String data;
	public boolean flag_selected;

	public PhoneContactLookupItem(String name, String data) {
		this.name = name;
		this.data = data;
	}
}
