/*
 * Shared constants; COMMON_REQUEST_TIMEOUT is 120000 ms, two minutes.
 */
package com.fentabex.pushclient.cli;

public interface StreamC {
	public final static int COMMON_REQUEST_TIMEOUT		= 1000 * 60 * 2;

	public final static int USER_REQUEST_LOGIN_INFO		= 1;
}
