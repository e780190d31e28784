/*
 * Mutable holder for login fields; every field starts as an empty string.
 */
package com.fentabex.pushclient.cli.structs;

public class LoginInfo {
	
	public String username="";

	public String password="";
	
	public String extra="";
	
}
