/*
 * Base class for attachment uploads, registered under CONTEXT. send() posts USER_SEND_ATTACHMENT
 * to the handler itself, carrying a Message with the caller's callback and the task as __value and
 * the task alone as __param. Mailer expects that callback as ATTACHMENT_FINISHED with the
 * UploadTask as __value.
 */
package com.fentabex.pushclient.mailer;

import com.fentabex.pushclient.ApplicationContext;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.msmq.Message;
import com.syvino.mobile.msmq.MessageQueue;

public abstract class UploadHandler implements IDispatchable
{
	public static final String CONTEXT = "ext.handler.attachmentupload";
	public static final int USER_SEND_ATTACHMENT = 1000;
	public static final int USER_SEND_ATTACHMENT2 = 1001;
	
	public UploadHandler()
	{
		ApplicationContext.setAttribute(CONTEXT, this);
	}
	
	
	public void send(IDispatchable dispatchable, int msg, int param, UploadTask task)
	{
		MessageQueue queue = (MessageQueue) ApplicationContext.getAttribute("service.queue");
		// The Message holds dispatchable, msg, param and task, the callback to deliver when the
		// upload ends.
		queue.postMessage(this, 900001, USER_SEND_ATTACHMENT, 0, 0, new Message(dispatchable, msg, param, 0,0, task, null, null), task, null);
	}
	
	@Override
	public int invoke(int __msg, int __code, int __handle, int __type, Object __value, Object __param, Object __extra)
	{
		
		switch(__msg)
		{
			case 900001:
			{
				switch(__code)
				{
					case USER_SEND_ATTACHMENT2:
					{
						
						break;
					}
				}
				
				break;
			}
		}
		
		return 0;
	}
	
}
