/*
 * Integer keys for the DataMap of one mail account, plus the action codes for an account update.
 * CCHandler fills keys 1 to 17 and 23 when it parses an account list.
 */
package com.fentabex.pushclient.mail.handler;

/**
 * keys for configuring a single mail account.
 */
public interface EmailConfiguration {
	public final static int EKEY_ACCOUNT_NAME = 1;
	public final static int EKEY_EMAIL_ADDRESS = 2;
	/**
	 * Holds a string: -3, -4 or -5 for the mapped server types, otherwise the type the server
	 * sent.
	 */
	public final static int EKEY_SERVER_TYPE = 3;
	public final static int EKEY_IN_PORT = 4;
	public final static int EKEY_IN_SERVER = 5;
	public final static int EKEY_EMAIL_USER = 6;
	public final static int EKEY_EMAIL_PASSWORD = 7;
	public final static int EKEY_IN_SSL = 8;
	public final static int EKEY_SMTP_SERVER = 9;
	public final static int EKEY_SMTP_AUTH = 10;
	public final static int EKEY_SMTP_PORT = 11;
	public final static int EKEY_SMTP_USER = 12;
	public final static int EKEY_SMTP_PASSWORD = 13;
	public final static int EKEY_SMTP_SSL = 14;
	public final static int EKEY_ANTI_SPAM_FLAG = 15;
	public final static int EKEY_ANTI_SPAM_DELETE_ON_SERVER = 16;
	public final static int EKEY_DELETE_SYNC_FLAG = 17;
	/**
	 * Inbound kind from 0 to 3: 2 for imap or exchange, plus 1 when inbound SSL is "1".
	 */
	public final static int EKEY_SERVER_TYPE2 = 23;
	
	public final static int EKEY_ORIGINAL_EMAIL = 1001;
	public final static int EKEY_EMAIL_PASSWORD_CHANGED= 18;
	public final static int EKEY_SMTP_PASSWORD_CHANGED = 19;
	public final static int EKEY_EDIT = 1000;
	
	/**
	 * Passed as the action to CCHandler.update and sent from params[1] in the CCU packet.
	 */
	public final static int ACTION_ADD = 1;
	public final static int ACTION_UPDATE = 2;
	public final static int ACTION_DELETE = 3;
}
