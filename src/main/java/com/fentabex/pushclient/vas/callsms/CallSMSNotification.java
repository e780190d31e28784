/*
 * Holds a type, status and name, all set together by its constructor.
 */
package com.fentabex.pushclient.vas.callsms;

public class CallSMSNotification {
	public int type;
	public int status;	
	public String name;
	
	public CallSMSNotification(int type, int status, String name) {
		this.type=type;
		this.status=status;
		this.name=name;
	}
}
