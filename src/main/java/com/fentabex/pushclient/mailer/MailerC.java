/*
 * Integer key constants for mail fields: recipients (to, cc, bcc), attachment, subject, priority,
 * include-original, message body, alert id, more flag, attachment count and account.
 */
package com.fentabex.pushclient.mailer;

public interface MailerC
{
	public static final int EKEY_RECIPIENT_TO = 200;
	public static final int EKEY_RECIPIENT_CC = 201;
	public static final int EKEY_RECIPIENT_BCC = 202;
	public static final int EKEY_ATTACHMENT = 300;
	public static final int EKEY_SUBJECT = 301;
	public static final int EKEY_INCLUDE_ORIGINAL = 401;
	public static final int EKEY_PRIORITY = 400;
	public static final int EKEY_MESSAGE = 500;
	public static final int EKEY_ALERT_ID = 50;
	public static final int EKEY_ALERT_MORE_FLAG = 600;
	public static final int EKEY_ALERT_ATTACHMENT_COUNT = 700;
	public static final int EKEY_ACCOUNT = 100;
}
