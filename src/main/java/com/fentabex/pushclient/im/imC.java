/*
 * Integer presence status codes from 0 to 6, held as constants with no behaviour; STATUS_KEEP is
 * the highest.
 */
package com.fentabex.pushclient.im;

public class imC {
	public final static int STATUS_UNAVAILABLE 	= 0;
	public final static int STATUS_AVAILABLE 	= 1;
	public final static int STATUS_AWAY 		= 2;
	public final static int STATUS_CHAT 		= 3;
	public final static int STATUS_DND 			= 4;
	public final static int STATUS_XA 			= 5;
	public final static int STATUS_KEEP 		= 6;
}
