/*
 * Reports a request's progress to listeners and lets the request be cancelled or have its timer
 * removed. Each notify method invokes the listener set with command 900001 and locator
 * USER_NOTIFY. The state code goes in n2, the interactor itself in o1 and the user object in o2.
 */
package com.fentabex.pushclient.request;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.service.PushClientService;
import com.syvino.mobile.lang.Dispatchables;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.util.TimeKeeper;

public class RequestInteractor {
	
	/**
	 * State codes carried in n2 of each notification.
	 */
	public final static int SENDING = 1;
	public final static int CHECKING = 0;
	public final static int PENDING = 2;
	public final static int SUCCESS = 3;
	public final static int FAILED = 4;
	
	public final static int USER_NOTIFY = 9000;

	public Dispatchables listener;
	public Object user;
	public Request request;
	public boolean b_interactive;
	
	public RequestInteractor(Request request) {
		this.listener = new Dispatchables();
		this.request = request;
		this.b_interactive = true;
	}
	
	/**
	 * Removes the request's scheduled entry, identified by tke_id, from the shared "time-keeper".
	 */
	public void close() {
		TimeKeeper tk = (TimeKeeper) System2.getAttribute("time-keeper");
		tk.removeSchedule(request.tke_id);
	}
	
	public void notifyChecking() {
		listener.invoke(900001, USER_NOTIFY, CHECKING, 0, this, this.user, null);
	}

	public void notifyProceedWithSending() {
		listener.invoke(900001, USER_NOTIFY, SENDING, 0, this, this.user, null);
	}
	
	public void notifyPending() {
		listener.invoke(900001, USER_NOTIFY, PENDING, 0, this, this.user, null);
	}
	
	public void notifyFailed() {
		listener.invoke(900001, USER_NOTIFY, FAILED, 0, this, this.user, null);
	}

	public void notifySuccess() {
		listener.invoke(900001, USER_NOTIFY, SUCCESS, 0, this, this.user, null);
	}
	
	/**
	 * Cancelling is delegated to the service stored under "app.serv", which receives this
	 * interactor.
	 */
	public void cancel() {
		PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
		service.cancel_request(this);
	}
}
