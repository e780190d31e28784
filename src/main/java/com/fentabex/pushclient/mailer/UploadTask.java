/*
 * One attachment upload: target url, type, file name, bytes, and the MailerTask to resume
 * afterwards.
 */
package com.fentabex.pushclient.mailer;

import com.syvino.mobile.io.ByteBuffer;

public class UploadTask
{
	public static final int TYPE_FILE = 1;
	public static final int TYPE_CUSTOM = 2;

	public MailerTask mailer;
	public String url;
	public int type;
	public String filename;
	public ByteBuffer body;
}
