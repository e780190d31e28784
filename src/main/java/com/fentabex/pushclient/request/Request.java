/*
 * Holds the state of one server request: its id, handler, timeouts, parameters and an optional
 * interactor for user-facing progress. createId builds ids from the current time plus a
 * per-process counter. The notify methods forward to the interactor only when it exists and is
 * interactive.
 */
package com.fentabex.pushclient.request;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.service.RequestHandler;
import com.syvino.mobile.lang.IDispatchable;

import java.util.Calendar;
import java.util.TimeZone;

public class Request {
	
	// date-based prefix, rebuilt when the day changes
	private static String request_prefix;
	// running counter appended to generated ids
	private static int request_id_generator;
	/**
	 * Start of the local day, in epoch millis, for which request_prefix was last built. Its
	 * initial value of 0 forces a rebuild on the first call.
	 */
	private static long stored_date;
	
	public int type;
	public String request_id;
	public int timeout_msg;
	public long timeout;
	public boolean prioritize;
	public Object user;
	public int[] params;
	public Object[] params_o;
	public int tke_id;
	
	public RequestInteractor interactor;
	
	boolean has_timeout;
	public int request_timeout;
	public RequestHandler handler;
	public IDispatchable listener;
	public int approval_msg;
	public int msg;
	
	/**
	 * Synchronized because the counter and day fields are static and shared. The counter is
	 * zero-padded to at least four digits and appended to the current millis, so counter 7 at
	 * millis T gives T followed by "0007".
	 */
	public static synchronized String createId() {
		String request_id = String.valueOf(request_id_generator++);
		while(request_id.length() < 4)
			request_id = "0" + request_id;
		
		long date = System.currentTimeMillis();
		// Subtracting the time elapsed since local midnight gives the start of the day. For
		// example, with offset 0 and date 90,000,000 ms, the remainder is 3,600,000 and date
		// becomes 86,400,000. The raw offset ignores daylight saving.
		date -= (TimeZone.getDefault().getRawOffset() + date) % (24*60*60*1000L);
		if (date != stored_date) {
			stored_date = date;
			StringBuffer sb = new StringBuffer();
			Calendar today = (Calendar) ApplicationContext.getAttribute("handler.calendar");
			sb.append(today.get(Calendar.YEAR));
			// Month and day are appended without zero padding.
			sb.append(today.get(Calendar.MONTH) + 1);
			sb.append(today.get(Calendar.DAY_OF_MONTH));
			
			request_prefix = sb.toString();
		}
		
		return String.valueOf(System.currentTimeMillis() + request_id);
	}
	
	/**
	 * Uses the caller's id exactly as given, whereas the other constructor generates one.
	 */
	public Request(RequestHandler handler, String request_id, int approval_msg)
	{
		this.request_id = request_id;
		this.handler = handler;
		this.approval_msg = approval_msg;
	}
	
	public Request(RequestHandler handler, int approval_msg) {
		this.request_id = createId();
		this.handler = handler;
		this.approval_msg = approval_msg;
	}
	
	public void interactive() {
		this.interactor = new RequestInteractor(this);
	}
	
	public void put_timeout() {
		this.has_timeout = true;
	}
	
	public boolean isInteractive() {
		return this.interactor != null && this.interactor.b_interactive;
	}

	public void notifyChecking() {
		if (this.isInteractive())
			this.interactor.notifyChecking();
	}

	public void notifyPending() {
		if (this.isInteractive())
			this.interactor.notifyPending();
	}

	public void notifyProceedWithSending() {
		if (this.isInteractive())
			this.interactor.notifyProceedWithSending();
	}

	public void notifySuccess() {
		if (this.isInteractive())
			this.interactor.notifySuccess();
	}
	
	/**
	 * Closes through the interactor even when it is not interactive, which removes its scheduled
	 * entry.
	 */
	public void close() {
		if (this.interactor != null)
			this.interactor.close();
	}
	
	public boolean has_timeout() {
		return has_timeout;
	}
	
	public String toString() {
		return "Request{" +
			", request_id='" + request_id + '\'' +
			'}';
	}
}
