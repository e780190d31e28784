/*
 * Integer field keys for push messages, shared with PushItem, which implements this interface and
 * reads its DataMap fields under them, as Attachment.parse does with EKEY_MAIL_ATTACHMENT. Keys
 * are grouped by thousands: alert in the 1000s, mail in the 2000s, user in the 3000s, system in
 * the 4000s, photo in the 5000s, and draft at 6000 and in the 7000s, with attachment bases at
 * whole millions. FOLDER_ values 0 to 7 index Inbox's counter arrays and PushItem's folder names.
 */
package com.fentabex.pushclient.push;

public interface CPushMessage
{
	/**
	 * Byte levels in ascending order: low is 0, normal is 1 and high is 2.
	 */
	public static final byte STATE_FLAG_LOW = 0;
	public static final byte STATE_FLAG_NORMAL = 1;
	public static final byte STATE_FLAG_HIGH = 2;

	// alert
	public static final int EKEY_ALERT_TYPE = 1001;
	public static final int EKEY_ALERT_TYPE_FOLDER = 1002;
	public static final int EKEY_ALERT_STATUS_UPDATE_URL = 1003;
	public static final int EKEY_ALERT_MORE_CONTENT_URL = 1004;
	public static final int EKEY_ALERT_BODYSIZE = 1005;
	public static final int EKEY_ALERT_MORE_FLAG = 1006;
	public static final int EKEY_ALERT_ID = 1007;
	public static final int EKEY_ALERT_SENDER = 1008;
	public static final int EKEY_ALERT_MAIL = 1009;
	public static final int EKEY_ALERT_SENT = 1010;
	public static final int EKEY_ALERT_RECEIVED = 1011;
	public static final int EKEY_ALERT_SUBJECT = 1012;
	public static final int EKEY_ALERT_MESSAGE = 1013;
	public static final int EKEY_ALERT_URL = 1014;
	public static final int EKEY_ALERT_MORE_PAGE_NUMBER = 1015;
	public static final int EKEY_ALERT_HTML_URL = 1016;
	public static final int EKEY_ALERT_HTML_SIZE = 1017;

	//mail
	public static final int EKEY_MAIL_PRIORITY_FLAG = 2001;
	/**
	 * Mail keys run from 2001 to 2009; the tab-separated list read by Attachment.parse is the
	 * string under 2008.
	 */
	public static final int EKEY_MAIL_QUICKCALL = 2002;
	public static final int EKEY_MAIL_RECIPIENT_TO = 2003;
	public static final int EKEY_MAIL_RECIPIENT_CC = 2004;
	public static final int EKEY_MAIL_REPLY_URL = 2005;
	public static final int EKEY_MAIL_EVENT_OR_LINK = 2006;
	public static final int EKEY_MAIL_SIZE = 2007;
	public static final int EKEY_MAIL_ATTACHMENT = 2008;
	public static final int EKEY_MAIL_ACCOUNT = 2009;

	//mail recipient
	public static final int EKEY_MAIL_RECIPIENT_BCC = 9001;

	public static final int EKEY_PRIMARY_KEY = 1;
	public static final int EKEY_FOREIGN_KEY = 2;

	//user
	public static final int EKEY_USR_IMAGE_URL = 3001;
	public static final int EKEY_USR_CONTACT_URL = 3002;

	//system
	public static final int EKEY_SYS_RETURN_CODE = 4001;
	public static final int EKEY_SYS_SERVICE_TYPE = 4002;
	public static final int EKEY_SYS_FROM_TYPE = 4003;
	public static final int EKEY_SYS_FROM_ACCOUNT = 4004;

	//Attachment
	public static final int EKEY_ATTACHMENT_FILE_START = 1000000;
	/**
	 * Attachment bases are spaced one million apart, from 1000000 to 4000000, and draft
	 * attachments start at 6000000.
	 */
	public static final int EKEY_ATTACHMENT_STATE_START = 2000000;
	public static final int EKEY_ATTACHMENT_SLIDESHOW_START = 3000000;
	public static final int EKEY_ATTACHMENT_SLIDESHOW_STATE_START = 4000000;

	/**
	 * Photo Caption
	 * Type: String
	 */
	public static final int EKEY_PHOTO_CAPTION = 5001;
	/**
	 * Photo Size
	 * Type: int
	 */
	public static final int EKEY_PHOTO_SIZE = 5002;
	/**
	 * Photo Filename
	 * Type: String
	 */
	public static final int EKEY_PHOTO_FILENAME = 5003;
	/**
	 * Photo URL to full resolution for download if required
	 * Type: String
	 */
	public static final int EKEY_PHOTO_PROFILE_URL = 5004;
	/**
	 * Photo URL for preview
	 * Type: String
	 */
	public static final int EKEY_PHOTO_PROFILE_URL_DYN = 5005;

	//Draft Attachment
	public static final int EKEY_DRAFT_ATTACHMENT_START = 6000000;
	/**
	 * attachment type - CPushMessage.DRAFT_ATTACHMENT_... Type: byte
	 */
	public static final int DRAFT_ATTACHMENT_TYPE = 100;
	/**
	 * attachment data - depending on attachment type. Type: byte[], ClientFile or SerializedFile
	 */
	public static final int DRAFT_ATTACHMENT_DATA = 200;

	/**
	 * These are the values stored under DRAFT_ATTACHMENT_TYPE, from 1 to 4; zero is not one of
	 * them.
	 */
	public static final int DRAFT_ATTACHMENT_TYPE_MAIL_ATTACHMENT = 0x1;
	public static final int DRAFT_ATTACHMENT_TYPE_MAIL_CLIENT_FILE = 0x2;
	public static final int DRAFT_ATTACHMENT_TYPE_MAIL_SERIALIZED_FILE = 0x3;
	public static final int DRAFT_ATTACHMENT_TYPE_MAIL_PIMATTACHMENT = 0x4;

	/**
	 * EKEY_DRAFT_ATTACHMENT_SIZE at 5000000 and these three keys at 5000001 to 5000003 form one
	 * block below EKEY_DRAFT_ATTACHMENT_START.
	 */
	public static final int EKEY_DRAFT_ORIGINAL_ATTACHMENT_SIZE = 5000001;
	public static final int EKEY_DRAFT_ATTACHMENT_FILENAME = 5000002;
	public static final int EKEY_DRAFT_ATTACHMENT_FILESIZE = 5000003;

	public static final int EKEY_DRAFT_ATTACHMENT_SIZE = 5000000;
	public static final int EKEY_DRAFT_TYPE = 6000;
	/**
	 * Draft Creation Type: Byte
	 */
	public static final int EKEY_DRAFT_CREATE_TYPE = 7000;
	/**
	 * Draft Creation Type: Integer
	 */
	public static final int EKEY_DRAFT_ORIGINAL_MESSAGE = 7001;
	/**
	 * Draft Creation Type: Byte
	 */
	public static final int EKEY_DRAFT_INCLUDE_ORIGINAL = 7002;

	/**
	 * Folder indexes 0 to 7 match Inbox.FOLDER_COUNT of 8. PushItem.folderToType names outbox,
	 * saved and deleted all as "mail", and typeToFolder has no name for saved or deleted, so those
	 * two are never returned from a type string.
	 */
	public static final int FOLDER_MAIL = 0;
	public static final int FOLDER_USR = 1;
	public static final int FOLDER_SYS = 2;
	public static final int FOLDER_DRAFT = 3;
	public static final int FOLDER_SENT = 4;
	public static final int FOLDER_OUTBOX = 5;
	public static final int FOLDER_SAVED = 6;
	public static final int FOLDER_DELETED = 7;
}
