/*
 * Carries one request through HttpLocator: the receiver and its message codes, the caller's user
 * object and id echoed back in callbacks, the body buffer, and package-private connection state
 * that only the locator changes.
 */
package com.syvino.mobile.http;

import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.IDispatchable;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;

public class HttpTicket
{
	/**
	 * state is STATE_SEND while uploading and STATE_READ otherwise; the READ default suits tickets
	 * without a body.
	 */
	public static final int STATE_READ = 2;
	
	public boolean cancel;
	
	public int msg_cancel; 
	
	public static final int STATE_SEND = 1;
	
	public IDispatchable dispatchable;
	
	public Object user;
	
	public int msg_ok;
	
	public int msg_failed;
	
	public int msg_progress_up;
	
	public int msg_progress_down;
	
	public int id;
	
	/**
	 * Holds the multipart request body, is replaced by the response body once reading starts, and
	 * is set to null on failure.
	 */
	public ByteBuffer buffer;
	
	public String url;
	
	String working_url;
	
	public Hashtable params;
	
	int state = HttpTicket.STATE_READ;
	
	HttpURLConnection connection;
	
	InputStream in;
	
	OutputStream out;
	
	public int content_length;
	
	public HttpTicket(IDispatchable receptor,
			String url,
			int ok, int fail,
			int progress_u, int progress_d,
			Object user,
			int client_id, ByteBuffer multipart)
	{
		this.dispatchable = receptor;
		this.user  = user;
		msg_ok = ok;
		msg_failed = fail;
		msg_progress_up = progress_u;
		msg_progress_down = progress_d;
		id = client_id;
		this.buffer = multipart;
		this.url = url;
		this.working_url = url;
	}
	
	/**
	 * This constructor leaves both progress codes at 0, so progress callbacks arrive with msg_id
	 * 0.
	 */
	public HttpTicket(IDispatchable receptor,
			String url,
			int ok,
			int fail,
			Object user,
			int client_id, ByteBuffer multipart)
	{
		this.dispatchable = receptor;
		this.user  = user;
		msg_ok = ok;
		msg_failed = fail;
		id = client_id;
		this.buffer = multipart;
		this.url = url;
		this.working_url = url;
	}
}
