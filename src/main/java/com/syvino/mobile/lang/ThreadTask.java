/*
 * Delivers one stored message and its parameters to an IDispatchable when run; an
 * ApplicationException is rethrown, and other Exceptions are printed and swallowed.
 */
package com.syvino.mobile.lang;

import java.util.TimerTask;

public class ThreadTask extends TimerTask {
	
	public final IDispatchable dispatchable;
	public final int msg;
	public final int id;
	public final Object param;
	
	public ThreadTask(IDispatchable dispatchable, int msg, int id, Object param) {
		this.dispatchable = dispatchable;
		this.msg = msg;
		this.id = id;
		this.param = param;
	}
	
	public void run() {
		try {
			dispatchable.invoke(msg, id, 0, 0, param, null, null);
		} catch (ApplicationException ex) {
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
