/*
 * Mutable per-service record with public fields and no methods. The state field takes one of the
 * four STATE_ constants, and auto sign-in has its own 0 and 1 constants beside the boolean field.
 * The attempt field starts at -1, while the other numeric fields start at zero.
 */
package com.fentabex.pushclient.im;

public class imServiceInfo {
	public final static int AUTO_SIGN_IN_DISABLED 	= 0;
	public final static int AUTO_SIGN_IN_ENABLED 	= 1;

	public final static int STATE_CLOSED 	= 0;
	public final static int STATE_UPDATING 	= 1;
	public final static int STATE_ONLINE 	= 2;
	public final static int STATE_PROBLEM 	= 3;

	public int state;
	public int status;
	public int index;
	public int icon_index;
	public int type;
	public String information ="";
	public long last_attemp;
	public int last_attemp_count;
	public long attempt =-1;
	public boolean auto_signin;
	/**
	 * flag to indicate that a status update was already submitted 
	 */
	public boolean update_status_requested;
	public boolean is_new;
	public boolean mark_for_clear;
	
	private String id;
}
