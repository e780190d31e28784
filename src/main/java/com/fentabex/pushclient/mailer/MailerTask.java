/*
 * State carried through one mail's send: summary, loaded item, and next attachment index.
 */
package com.fentabex.pushclient.mailer;

import com.fentabex.pushclient.push.PushItem;
import com.fentabex.pushclient.push.PushSummary;

public class MailerTask
{
	public PushSummary summary;
	public PushItem item;
	public int index;
}
