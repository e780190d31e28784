/*
 * Holds session fields; the constructor and parse_esv leave them unset.
 */
package com.fentabex.pushclient.cli;

public class SessionInfo {
	public String	id;
	public String mobile_address;
	public String username;

	public SessionInfo() {
	}
	
	public void parse_esv(String esv) {
	}
}
