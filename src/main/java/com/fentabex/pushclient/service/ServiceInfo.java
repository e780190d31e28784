/*
 * A plain holder for a user name, a mobile address, a default email account and an account count.
 */
package com.fentabex.pushclient.service;

public class ServiceInfo {
	public String username;
	public String mobile_address;
	
	public String default_email_account;
	public int email_account_num;
	
	public void parse_esv(String esv) {
		
	}
	
	public void parse_accs(String string, int index) {
		
	}
}
