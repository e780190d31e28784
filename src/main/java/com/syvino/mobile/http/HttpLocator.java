/*
 * Runs HTTP requests one at a time as a chain of steps posted to the shared worker MessageLoop,
 * which is fetched from System2 under "context.worker". execute and cancel only post messages,
 * while invoke runs the steps on the worker. The steps queue a ticket, make it current, open the
 * connection, upload any multipart body in slices, follow redirects, then read the reply in parts.
 * Progress and results go to the ticket's dispatchable through its stored codes. Each step reposts
 * the next one instead of looping. When a ticket ends, fails or is cancelled, the current ticket
 * is cleared and runQueue starts the next one.
 */
package com.syvino.mobile.http;

import com.fentabex.pushclient.ApplicationContext;
import com.syvino.mobile.MessageC;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.msmq.Message;
import com.syvino.mobile.msmq.MessageLoop;
import com.syvino.mobile.util.LinkedList;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpLocator implements IDispatchable
{
	public static final String CONTEXT =								"context.http";
	
	private static final String RINGEMAIL_HTTP =					"ringemail.HTTP";
	
	/**
	 * Step codes carried in msg_id of the MSG_USER messages this class posts to itself; they must
	 * stay distinct from each other and from ID_WORKER_IDLE.
	 */
	private static final int USER_QUEUE =							10001;
	
	private static final int USER_EXECUTE =							10002;
	
	private static final int USER_EXECUTE_SEND =					10003;
	
	private static final int USER_EXECUTE_READ =					10004;
	private static final int USER_RUN_QUEUE =						10005;
	private static final int USER_CANCEL =							10007;
	private static final int ID_WORKER_IDLE =						1;
	
	/**
	 * Ticket in progress, or null when idle. runQueue starts a new ticket only while this is null,
	 * which keeps requests serial.
	 */
	protected HttpTicket ticket;
	
	protected final LinkedList queue = new LinkedList();
	
	/**
	 * Registers the instance under CONTEXT so other code can find the locator through
	 * ApplicationContext.
	 */
	public HttpLocator()
	{
		ApplicationContext.setAttribute(HttpLocator.CONTEXT, this);
	}
	
	/**
	 * Builds the ticket on the caller's thread and posts it with USER_QUEUE. The ticket is
	 * returned so the caller can pass it to cancel or match it in callbacks. ok, failed,
	 * progress_u and progress_d are the msg_id values the dispatchable will later receive.
	 */
	public HttpTicket execute(IDispatchable h, 
			int ok, 
			int failed, 
			int progress_u, int progress_d,
			String url, int client_id, 
			Object user, ByteBuffer multi_part)
	{
		HttpTicket ticket = new HttpTicket(h, url, ok, failed, progress_u, progress_d, user, client_id, multi_part);
		
		final MessageLoop worker = (MessageLoop)
		System2.getAttribute("context.worker");
		
		worker.postMessage(new Message(this, MessageC.MSG_USER, USER_QUEUE, 0, 0, ticket, null, null));
		 
		return ticket;
	}
	
	/**
	 * Posts the cancel instead of setting the flag directly, so the flag is changed on the worker
	 * thread; msg becomes the code sent back if an upload is cancelled.
	 */
	public void cancel(HttpTicket t, int msg)
	{
		final MessageLoop worker = (MessageLoop)
		System2.getAttribute("context.worker");
		
		worker.postMessage(new Message(this, MessageC.MSG_USER, USER_CANCEL, msg, 0, t, null, null));
	}
	
	public int invoke(int message_id, int msg_id, int param_1, int param_2, Object param_3, Object param_4, Object param_5)
	{
		final MessageLoop worker = (MessageLoop)
		System2.getAttribute("context.worker");

		switch(message_id)
		{
			case MessageC.MSG_USER:
				{
					switch(msg_id)
					{
						case ID_WORKER_IDLE:
							{
								// When param_1 is zero and a ticket is current, reposts the send
								// or read step that matches its state.
								if(param_1==0)
								{
									if(ticket!=null)
									{
										if(ticket.state == HttpTicket.STATE_SEND)
										{
											worker.postMessage(new Message(this, MessageC.MSG_USER, USER_EXECUTE_SEND, 0, 0, null, null, null));
											
										}else{
											worker.postMessage(new Message(this, MessageC.MSG_USER, USER_EXECUTE_READ, 0, 0, null, null, null));
										}
									}else{
										param_1 = 1;
									}
									
								}
							}
							break;
						
						case USER_CANCEL:
							{
								// Only the current ticket can be flagged, and it is matched by
								// identity; a ticket still waiting in queue is not affected.
								if(ticket!=null && ticket==param_3)
								{
									ticket.msg_cancel = param_1;
									ticket.cancel = true;
								}
							}
							break;
						
						
						case USER_RUN_QUEUE:
							{
								runQueue();
							}
							break;
							
						case USER_QUEUE:
							{
								final HttpTicket new_ticket = (HttpTicket) param_3;
								queue.add(new_ticket);
								
								// Starts at once only when idle; otherwise the new ticket waits
								// until the current one ends and calls runQueue.
								if(ticket==null)
								{
									invoke(MessageC.MSG_USER, HttpLocator.USER_RUN_QUEUE, 0,0, null, null, null);
								}
							}
							break;
							
						case USER_EXECUTE:
							{
								try{
									// working_url starts equal to url and is replaced by the
									// Location header on a redirect, so after a redirect this step
									// reopens at the new address.
									ticket.connection = (HttpURLConnection) new URL(ticket.working_url).openConnection();
									ticket.connection.setRequestProperty("User-Agent",
											"Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/533.4 (KHTML, like Gecko) " +
											"Chrome/5.0.375.125 Safari/533.4");
									
									// A non-null buffer means a multipart POST; preconfigure sets
									// Content-Length from buffer.count, so the body must already
									// be complete.
									if(ticket.buffer != null)
									{
										MimeMultipart.preconfigure(ticket.connection, ticket.buffer);
										
									}else{
										ticket.connection.setRequestMethod("GET");
									}
									
									if(ticket.buffer != null)
									{
										ticket.buffer.prepare();
										// STATE_SEND makes a worker-idle message resume writing
										// rather than reading.
										ticket.state = HttpTicket.STATE_SEND;
										ticket.out = ticket.connection.getOutputStream();
										
										worker.postMessage(new Message(this, MessageC.MSG_USER, USER_EXECUTE_SEND, 0, 0, null, null, null));
										
									}else{
										// True only for status 200. On a redirect, readResponse
										// has already posted USER_EXECUTE and returns false; other
										// codes throw into failed.
										if(readResponse())
										{
											// The new 1024-byte buffer replaces the request body
											// and collects the response, and its count feeds the
											// progress reports.
											ticket.buffer = new ByteBuffer(1024);
											ticket.in = ticket.connection.getInputStream();
											worker.postMessage(new Message(this, MessageC.MSG_USER, USER_EXECUTE_READ, 0, 0, null, null, null));
										}
									}
								}catch(IOException ie){
									failed(ie);
								}
							}
							break;
							
						case HttpLocator.USER_EXECUTE_SEND:
							{
								try {
									// Cancel is checked before each slice, so a cancel takes
									// effect at the next slice; the receiver gets msg_cancel with
									// the ticket.
									if(ticket.cancel)
									{
										ticket.dispatchable.invoke(MessageC.MSG_USER, 
												ticket.msg_cancel, 
												0, 0, ticket, ticket.user, null);
										
										ticket = null;
										
										runQueue();
									
									}else{
								
								// writeTo is given a limit of 10240. A true result means the body
								// is fully sent: the stream is then flushed and the response read;
								// otherwise another send step is posted.
								boolean isfinal = ticket.buffer.writeTo(ticket.out, 10240);
								
								
								ticket.dispatchable.invoke(MessageC.MSG_USER, 
										ticket.msg_progress_up, 
										ticket.buffer.offset, ticket.buffer.count, ticket, ticket.user, null);
								if(true==isfinal)
								{
									ticket.out.flush();
									ticket.state = HttpTicket.STATE_READ;
									if(readResponse())
									{
										ticket.buffer = new ByteBuffer(1024); 
										ticket.in = ticket.connection.getInputStream();
										worker.postMessage(new Message(this, MessageC.MSG_USER, USER_EXECUTE_READ, 0, 0, null, null, null));
									}
								}else{
									worker.postMessage(new Message(this, MessageC.MSG_USER, USER_EXECUTE_SEND, 0, 0, null, null, null));
								}
									}
								} catch (IOException e) {
									failed(e);
								}
							}
							 break;
							
						case USER_EXECUTE_READ:
							{
								try 
								{
									// In the read phase, cancelling drops the ticket and moves to
									// the next one without calling the dispatchable.
									if(ticket.cancel)
									{
										ticket = null;
										
										runQueue();
									
									}else{
							
										int read = ticket.buffer.readPartially(ticket.in);
										
										// -1 marks the end of the stream. The streams and
										// connection are then closed, and msg_ok is sent with the
										// ticket id in param_1 and the body in ticket.buffer.
										if(read==-1)
										{
											System2.close(ticket.in);
											System2.close(ticket.out);
											System2.close(ticket.connection);
											
											ticket.dispatchable.invoke(MessageC.MSG_USER, 
													ticket.msg_ok, 
													ticket.id, 0, ticket, ticket.user, null);
											
											ticket = null;
											
											runQueue();
											
										}else{
											
											// Reports the bytes read so far against
											// content_length, which was parsed with a fallback of
											// 0.
											ticket.dispatchable.invoke(MessageC.MSG_USER,
													ticket.msg_progress_down,
													ticket.buffer.count,
													ticket.content_length, 
													ticket, ticket.user, null);
											
											worker.postMessage(new Message(this, MessageC.MSG_USER, USER_EXECUTE_READ, 0, 0, null, null, null));
										}
									}
								} catch (IOException e) {
									failed(e);
								}
							}
							break;
					}
				}
				break;
		}
		
		return 0;
	}
	
	/**
	 * Records Content-length and returns true only for 200. For 301, 302, 303 and 307 it stores
	 * Location as working_url, posts USER_EXECUTE and returns false so the caller skips reading.
	 * Any other code throws, and the caller routes that to failed.
	 */
	private boolean readResponse() throws IOException
	{
		boolean result = false;
		
		final int code = ticket.connection.getResponseCode();
		
		System.out.println("code = "+code);
		
		String cl = null;
		
		try {
			// An exception from the header lookup leaves cl null, so the parsed length falls back
			// to 0.
			cl = ticket.connection.getHeaderField("Content-length");
		}catch(Exception e){
			// nothing
		}
		ticket.content_length = System2.parseInt(cl, 0);
		
		switch(code)
		{
			// Only 200 counts as success; other statuses, including 2xx ones, are reported as
			// failures.
			case 200:
				result = true;
				break;
				
			case 301:
			case 302: // moved
			case 303: // see other
			case 307:
				{
					// The same ticket, now holding the Location URL, is reopened by the posted
					// USER_EXECUTE step.
					ticket.working_url = ticket.connection.getHeaderField("Location");
					final MessageLoop worker = (MessageLoop)
					System2.getAttribute("context.worker");
					worker.postMessage(new Message(this, MessageC.MSG_USER, USER_EXECUTE, 0, 
							0, null, null, null));
				}
				break;
				
			default:
				throw new IOException("HTTP " + code);
		}
		
		return result;
	}
	
	/**
	 * Does nothing while a ticket is active or the queue is empty; otherwise makes the next queued
	 * ticket current and posts USER_EXECUTE.
	 */
	private void runQueue()
	{
		if(ticket==null && queue.size()!=0)
		{
			ticket = (HttpTicket) queue.get();
			
			final MessageLoop worker = (MessageLoop)
			System2.getAttribute("context.worker");

			worker.postMessage(new Message(this, MessageC.MSG_USER, USER_EXECUTE, 0, 0, null, null, null));
		}
	}
	
	/**
	 * Clears the current ticket before the callback and closes the streams and connection. It then
	 * sends msg_failed with the id in param_2, unlike msg_ok, which uses param_1, and starts the
	 * next ticket.
	 */
	private void failed(Exception ie)
	{
		ie.printStackTrace();
		
		final HttpTicket failed_ticket = ticket;
		
		ticket = null;
		
		System2.close(failed_ticket.in);
		System2.close(failed_ticket.out);
		System2.close(failed_ticket.connection);
		
		failed_ticket.buffer = null;
		
		failed_ticket.dispatchable.invoke(MessageC.MSG_USER, 
				failed_ticket.msg_failed, 
				0, 
				failed_ticket.id, failed_ticket, failed_ticket.user, null);
		
		runQueue();
	}
}
