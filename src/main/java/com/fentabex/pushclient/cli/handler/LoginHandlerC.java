/*
 * Login result codes. LoginHandler tests only LOGIN_RESULT_SECURITY_WIPE_OUT; other codes reach
 * the queue as the raw code of a refused reply.
 */
package com.fentabex.pushclient.cli.handler;

public interface LoginHandlerC {

	public static final int LOGIN_RESULT_SUCCESS = 1;

	public static final int LOGIN_RESULT_INVALID_LOGIN_CREDENTIAL = 2;

	public static final int LOGIN_RESULT_SECURITY_WIPE_OUT = 4;

	public static final int LOGIN_RESULT_ACCOUNT_RENEWAL_REQUIRED = 5;

	public static final int LOGIN_RESULT_ACCOUNT_SUSPENDED = 6;

	public static final int LOGIN_RESULT_COUNTRY_ACCESS_RESTRICTED = 8;
}
