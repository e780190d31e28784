/*
 * A single selectable row of the contact lookup: origin picks its icon, key picks its label, and
 * token is the address or number shown.
 */
package com.fentabex.ringemail.ui.contact;

public class ContactLookupItem {
	public int origin;
	public String name;
	public String token;
	public int key;
	/**
	 * Only the five-argument constructor sets group.
	 */
	public int group;
	public boolean flag_selected;
	
	public ContactLookupItem(int origin, String name, int key, String token) {
		this.origin = origin;
		this.name = name;
		this.key = key;
		this.token = token;
	}
	
	public ContactLookupItem(int origin, String name, int key, String token, int group) {
		this.name = name;
		this.origin = origin;
		this.key = key;
		this.token = token;
		this.group = group;
	}
}
