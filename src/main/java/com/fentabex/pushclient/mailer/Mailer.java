/*
 * Sends the outbox one mail at a time as a chain of messages that the queue delivers back to
 * invoke under msg 900001. MAKE_TASKS, when the mailer is idle with nothing pending, loads the
 * file locator and asks the push service for list handle 5. That list's code-3 reply under msg
 * 900002 fills tasks and triggers START_MAILER. START_MAILER fetches the item for the summary from
 * tasks.get() and posts SENDING_MAIL, which uploads attachments one at a time through
 * SENDING_ATTACHMENTS and ATTACHMENT_FINISHED and then sends the body through SendMailHandler.
 * BODY_SENT queues SAVE_MAIL and the next START_MAILER; with tasks empty the mailer goes idle, and
 * it reloads if still_more_mail was set meanwhile.
 */
package com.fentabex.pushclient.mailer;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.file.File;
import com.fentabex.pushclient.file.FileLocator;
import com.fentabex.pushclient.push.PushItem;
import com.fentabex.pushclient.push.PushItemService;
import com.fentabex.pushclient.push.PushSummary;
import com.fentabex.pushclient.push.SummaryList;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.pushclient.struct.ComposerInfo;
import com.fentabex.pushclient.struct.PIMAttachment;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.msmq.MessageQueue;
import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.LinkedList;

import l.Log;

public class Mailer implements IDispatchable
{
	
	/**
	 * Codes under msg 900001; every post in this class targets this object, so each step runs
	 * later from the queue rather than inside the caller.
	 */
	public static final int USER_MAILER_MAKE_TASKS = 291001;
	public static final int USER_MAILER_START_MAILER = 291002;
	public static final int USER_MAILER_STOP_MAILER = 291003;
	
	public static final int USER_MAILER_TASK_SENDING_MAIL = 292000;
	public static final int USER_MAILER_TASK_SEND_BODY = 292001;
	public static final int USER_MAILER_TASK_BODY_SENT = 292002;
	public static final int USER_MAILER_SAVE_MAIL = 292003;
	
	public static final int USER_MAILER_TASK_SENDING_ATTACHMENTS = 302001;
	public static final int USER_MAILER_TASK_SENDING_ATTACHMENT_FINISHED = 302002;
	
	/**
	 * Only these two values are ever assigned; LOADING_OUTBOX stays set through the whole send
	 * pass until START_MAILER finds tasks empty.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_LOADING_OUTBOX = 0x01;
	

	/**
	 * Set when MAKE_TASKS arrives during a pass, so that the end of the pass starts a fresh load
	 * instead of dropping the request.
	 */
	boolean still_more_mail = false;
	/**
	 * Summaries from the handle-5 outbox load, read one at a time by START_MAILER.
	 */
	LinkedList tasks = new LinkedList();
	/**
	 * Assigned and loaded by MAKE_TASKS; File attachments are opened through it, so uploads rely
	 * on a load having run first.
	 */
	private FileLocator locator;
	int mailer_state;
	
	public Mailer()
	{
		// Registered under "service.mailer" so other code can find this instance in the
		// ApplicationContext.
		ApplicationContext.setAttribute("service.mailer", this);
	}
	
	public void start()
	{
		MessageQueue queue = (MessageQueue)ApplicationContext.getAttribute("service.queue");
		// Posted rather than run directly, so the load starts from the queue; calling start during
		// a pass only sets still_more_mail.
		queue.postMessage(this, 900001, USER_MAILER_MAKE_TASKS, 0,0, null, null, null);
	}

	public void stop()
	{
		MessageQueue queue = (MessageQueue)ApplicationContext.getAttribute("service.queue");
		queue.postMessage(this, 900001, USER_MAILER_STOP_MAILER, 0,0, null, null, null);
	}
	
	/**
	 * msg 900001 carries the mailer's own steps and 900002 carries push service notifications,
	 * matched by code and, for the outbox list, by handle 5; the return value is 0 except for code
	 * 1 with handle 5.
	 */
	@Override
	public int invoke(int msg, int code, int __handle, int __type, Object __value, Object __param, Object __extra)
	{
		
		switch(msg)
		{
			case 900001:
				switch(code)
				{
					case USER_MAILER_TASK_SENDING_MAIL:
					{
						PushItem item = (PushItem)__param;
						
						FastList attachments = ComposerInfo.get_attachments(item);
						Log.trace("mailer", "attachment size = {0}", String.valueOf(attachments.size()));
						
						MailerTask task = new MailerTask();
						task.summary = (PushSummary)__value;
						task.item = item;
						
						if(attachments.size() > 0)
						{
							// The list is kept on the item so create_mail can later name the
							// uploaded files in the packet.
							item.attachments = attachments;

							MessageQueue queue = (MessageQueue)ApplicationContext.getAttribute("service.queue");
							queue.postMessage(this, 900001, USER_MAILER_TASK_SENDING_ATTACHMENTS, 0,0, task, null, null);
						}
						else
						{
							// Without attachments the body step runs at once within this same
							// call.
							invoke(900001, USER_MAILER_TASK_SEND_BODY, 0,0, task, null, null);
						}
						
						break;
					}
					
					case USER_MAILER_MAKE_TASKS:
					{
						// A new load starts only when the mailer is idle and no tasks are pending;
						// otherwise the request is just remembered through still_more_mail.
						if(tasks.size() == 0 && mailer_state == STATE_IDLE)
						{
							// start from zero
							mailer_state = STATE_LOADING_OUTBOX;
							
							Log.trace("mailer", "start");
							locator = (FileLocator)ApplicationContext.getAttribute("fs.download");
							locator.load();
							
							PushItemService service = (PushItemService)ApplicationContext.getAttribute("service.push");
							// The mailer listens only for the length of the load; case 3 removes
							// the listener once the list arrives.
							service.add_listener(this);
							// Handle 5 is the value the 900002 cases compare __handle against.
							service.load(5);
							
							// Cleared because this load picks up anything requested before it.
							still_more_mail = false;
						}
						else
						{
							Log.trace("mailer", "already started");
							still_more_mail = true;
						}
						
						break;
					}

					case USER_MAILER_START_MAILER:
					{
						if(tasks.size() > 0)
						{
							Log.trace("mailer", "mailer tasks count = {0}", String.valueOf(tasks.size()));
								
							PushSummary summary = (PushSummary)tasks.get();
							PushItem item = new PushItem();
					
							PushItemService service = (PushItemService)ApplicationContext.getAttribute("service.push");
							// service.get fills the fresh item from the summary before it is
							// passed on as __param.
							service.get(summary, item);
						
							MessageQueue queue = (MessageQueue)ApplicationContext.getAttribute("service.queue");
							queue.postMessage(this, 900001, USER_MAILER_TASK_SENDING_MAIL, 0,0, summary, item, null);
						}
						else
						{
							// Going idle first lets the reposted MAKE_TASKS pass its idle check.
							mailer_state = STATE_IDLE;
							if(still_more_mail)
							{
								Log.trace("mailer", "still more mail = {0}", String.valueOf(still_more_mail));
								
								MessageQueue queue = (MessageQueue)ApplicationContext.getAttribute("service.queue");
								queue.postMessage(this, 900001, USER_MAILER_MAKE_TASKS, 0,0, null, null, null);
							}
							else
							{
								Log.trace("mailer", "mailer finished", String.valueOf(still_more_mail));
							}
						}
						break;
					}
					
					case USER_MAILER_TASK_SEND_BODY:
					{
						MailerTask mailer_task = (MailerTask)__value;
						
						Log.trace("mailer", "sending to {1}, subject {0}", 
								mailer_task.item.get(1012, ""), 
								mailer_task.item.get(2003, ""));
						
						SendMailHandler handler = (SendMailHandler)ApplicationContext.getAttribute("handler.mailer");
						// SendMailHandler calls invoke back with code BODY_SENT and this same
						// MailerTask as __value once the server acks the request.
						handler.request_send_mail(this, 900001, USER_MAILER_TASK_BODY_SENT, mailer_task);

						break;
					}
					
					case USER_MAILER_TASK_BODY_SENT:
					{
						Log.trace("mailer", "mail sent");

						MessageQueue queue = (MessageQueue)ApplicationContext.getAttribute("service.queue");
						
						queue.postMessage(this, 900001, USER_MAILER_SAVE_MAIL, 0,0, __value, null, null);
						
						// Posted after SAVE_MAIL, so the sent mail's move is queued ahead of the
						// next item.
						queue.postMessage(this, 900001, USER_MAILER_START_MAILER, 0,0, null, null, null);
						
						
						break;
					}
					
					case USER_MAILER_SAVE_MAIL:
					{
						MailerTask task = (MailerTask)__value;
						Log.trace("mailer", "save email {0}", 
								task.item.get(1012, ""),
								task.item.get(2003, ""));
						
						PushItemService service = (PushItemService)ApplicationContext.getAttribute("service.push");
						service.move(task.item.summary, 4);
						break;
					}
					
					
					case USER_MAILER_TASK_SENDING_ATTACHMENTS:
					{
						MailerTask task = (MailerTask)__value;
						// task.index walks the attachment list; skipped entries advance it and
						// recurse within this call, while uploads advance it only in
						// ATTACHMENT_FINISHED. For [PIM, File, other], index 0 is skipped, 1
						// starts an upload, its finish sets 2, and once index reaches 3, the size,
						// SEND_BODY is posted.
						if(task.index < task.item.attachments.size())
						{
							Object attachment_object = task.item.attachments.elementAt(task.index);
							if(attachment_object instanceof PIMAttachment)
							{
								//skip the pim attachments for now
								task.index ++;
								invoke(900001, USER_MAILER_TASK_SENDING_ATTACHMENTS, 0,0, __value, __param, __extra);
							}
							else if(attachment_object instanceof com.fentabex.pushclient.push.Attachment)
							{
								com.fentabex.pushclient.push.Attachment attachment = (com.fentabex.pushclient.push.Attachment)attachment_object;
								// Attachment objects are not uploaded; create_mail instead clears
								// their ids from the remaining list it sends.
								Log.trace("mailer", "att {0}, ignoring {1}", String.valueOf(task.index), attachment.name);
								task.index ++;
								invoke(900001, USER_MAILER_TASK_SENDING_ATTACHMENTS, 0,0, __value, __param, __extra);
							}
							else if(attachment_object instanceof File) // normal file attachment
							{
								File file = (File)attachment_object;
								Log.trace("mailer", "att {0}, uploading {1}", String.valueOf(task.index), file.filename);
							
								// Needs locator to have been set by MAKE_TASKS.
								ByteBuffer binaries = locator.open(file);
								PushClientService service = (PushClientService)ApplicationContext.getAttribute("app.serv");
								String url = service.get_url(1150);
							
								UploadTask utask = new UploadTask();
								utask.url = url;
								utask.type = UploadTask.TYPE_FILE;
								utask.filename = file.filename;
								utask.body = binaries;
								utask.mailer = task;
								UploadHandler handler = (UploadHandler)ApplicationContext.getAttribute(UploadHandler.CONTEXT);
								// The handler reports back with ATTACHMENT_FINISHED and the
								// UploadTask, whose mailer field leads back to this task.
								handler.send(this, 900001, USER_MAILER_TASK_SENDING_ATTACHMENT_FINISHED, utask);
							}
							else
							{
								Log.trace("mailer", "att {0}, uploading {1}", String.valueOf(task.index), attachment_object.toString());
								ByteBuffer binaries = ComposerInfo.SERIALIZER.open(attachment_object);
								// A null from the serializer means nothing to upload, so the entry
								// is skipped like the non-uploaded kinds.
								if(binaries != null)
								{
									PushClientService service = (PushClientService)ApplicationContext.getAttribute("app.serv");
									String url = service.get_url(1150);
									
									UploadTask utask = new UploadTask();
									utask.url = url;
									utask.type = UploadTask.TYPE_FILE;
									utask.filename = ComposerInfo.SERIALIZER.get_name(attachment_object);								
									utask.body = binaries;
									utask.mailer = task;
									UploadHandler handler = (UploadHandler)ApplicationContext.getAttribute(UploadHandler.CONTEXT);
									handler.send(this, 900001, USER_MAILER_TASK_SENDING_ATTACHMENT_FINISHED, utask);
								}
								else
								{
									task.index ++;
									invoke(900001, USER_MAILER_TASK_SENDING_ATTACHMENTS, 0,0, __value, __param, __extra);
								}
							}
						}
						else
						{							
							MessageQueue queue = (MessageQueue)ApplicationContext.getAttribute("service.queue");
							// Every attachment has been handled, so the body goes out next.
							queue.postMessage(this, 900001, USER_MAILER_TASK_SEND_BODY, 0,0, __value, null, null);
						}
						break;
					}
					
					case USER_MAILER_TASK_SENDING_ATTACHMENT_FINISHED:
					{
						UploadTask utask = (UploadTask)__value;
						
						Log.trace("mailer", "att {0}, upload {1} finished", String.valueOf(utask.mailer.index), utask.filename);
						
						// For uploaded entries the index advances only here, so the next
						// SENDING_ATTACHMENTS resumes with the following entry.
						utask.mailer.index ++;
						
						MessageQueue queue = (MessageQueue)ApplicationContext.getAttribute("service.queue");
						queue.postMessage(this, 900001, USER_MAILER_TASK_SENDING_ATTACHMENTS, 0,0, utask.mailer, null, null);
						
						break;
					}
					
				}
				break;

			case 900002:
				switch(code)
				{
					case 1:
						
						if(__handle == 5)
						{
							// Answers code 1 with 1 only for the handle 5 load this mailer
							// started, so the outbox list is handed to it.
							return 1;
						}
						
						break;

					case 10006:
						// signed in: mail left in the outbox goes out
						start();
						break;

						
					case 3:
					{
						if(__handle == 5)
						{
							// __value holds the outbox list for the handle-5 load.
							SummaryList list = (SummaryList)__value;
							
							for(int i=0; i<list.items.size(); i++)
							{
								PushSummary summary = (PushSummary)list.items.elementAt(i);
								
								tasks.add(summary);
							}
							
							PushItemService service = (PushItemService)ApplicationContext.getAttribute("service.push");
							// Unregistered once the list is in; the next MAKE_TASKS registers
							// again.
							service.remove_listener(this);
							
							Log.trace("mailer", "{0} tasks created", String.valueOf(tasks.size()));
							
							// With no tasks, the start pass runs at once, so the mailer goes idle
							// or reloads if another request came in meanwhile.
							if(tasks.size()>0)
							{
								MessageQueue queue = (MessageQueue)ApplicationContext.getAttribute("service.queue");
								queue.postMessage(this, 900001, USER_MAILER_START_MAILER, 0,0, null, null, null);
							}
							else
							{
								invoke(900001, USER_MAILER_START_MAILER, 0,0, null, null, null);
							}
						}
						break;
					}
						
					
				}
				break;
		}
		

		return 0;
	}
}
