package com.fentabex.ringemail.ui.email;

/**
 * One picked recipient: a name and its address or number.
 */
public class ContactHolderItem {

	public String name;
	public String detail;

	public ContactHolderItem(String name, String detail) {
		this.name = name;
		this.detail = detail;
	}
}
