/*
 * Sends Request objects for subclasses only after the push service approves them. Outstanding
 * requests are tracked in one static table keyed by the hash of request_id. request_approval and
 * retry route requests through PushClientService.requestForApproval. The service later calls
 * notify_approved, which sends a request only if it is still in the table. For interactive or
 * timed requests it also schedules a timeout that reaches invoke. hardRetry resends prioritized
 * interactive requests directly, without approval.
 */
package com.fentabex.pushclient.service;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.cli.PacketHandler;
import com.fentabex.pushclient.request.Request;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.util.FastMap;
import com.syvino.mobile.util.TimeKeeper;

import l.Log;

public abstract class RequestHandler extends PacketHandler implements IDispatchable {
	private static final String P_HDLR = "handler";
	
	/**
	 * Shared by all handler instances; entries stay until remove or retry drops them.
	 */
	public static final FastMap requests = new FastMap();

	public static void set(Request request) {
		requests.set(request.request_id.hashCode(), request);
	}

	public static Request get(String id) {
		return (id == null) ? null : (Request) requests.get(id.hashCode());
	}

	public static void remove(String id) {
		requests.delete(id.hashCode());
	}

	/**
	 * Leaves every entry in the table. Only interactive, prioritized requests that have a handler
	 * are sent, and they bypass approval.
	 */
	public static void hardRetry() {
		Log.trace(P_HDLR, "retry very high priority requests", String.valueOf(requests.size()));

		FastMap.HashIterator it = requests.itr();
		while (it.hasNext()) {
			FastMap.Entry entry = it.next();
			Request request = (Request) entry.value;
			if (request.handler == null) {
			} else if (!request.isInteractive()) {
			} else
			if (request.prioritize) {
				request.notifyProceedWithSending();
				request.handler.send(request);
			}
		}
	}

	/**
	 * Prunes requests with no handler or that are not interactive. Each survivor is marked pending
	 * and queued for approval again, and the last log shows how many remain.
	 */
	public static void retry() {
		Log.trace(P_HDLR, "retry all request of {0} total", String.valueOf(requests.size()));

		FastMap.HashIterator it = requests.itr();
		while (it.hasNext()) {
			FastMap.Entry entry = it.next();
			Request request = (Request) entry.value;
			if (request.handler == null) {
				it.remove();
			} else if (!request.isInteractive()) {
				it.remove();
			} else {
				request.notifyPending();
				PushClientService service = (PushClientService) ApplicationContext.getAttribute(PushClientService.SYSTEM_REG);
				service.requestForApproval(request.handler, request);
			}
		}
		
		Log.trace(P_HDLR, "number of retried request = {0}", String.valueOf(requests.size()));
	}

	/**
	 * Subclasses return true to get notify_stream_state(5) when the service sees the stream break.
	 */
	boolean is_stream_state_required() {
		return false;
	}

	public void notify_stream_state(int state) {
	}
	
	abstract protected void send(Request request);

	protected void request_approval(Request request) {
		String name = getClass().getName();
		Log.trace(P_HDLR, "{1} requesting approval for {0}", request, name);
		
		PushClientService service = (PushClientService) ApplicationContext.getAttribute(PushClientService.SYSTEM_REG);
		service.requestForApproval(this, request);
	}

	/**
	 * A request removed since approval was asked is skipped. The deadline is now plus
	 * request_timeout, so 30000 ms logs 30s. The time keeper delivers timeout_msg through the
	 * service queue.
	 */
	void notify_approved(Request request) {
		if (requests.has(request.request_id.hashCode())) {
			Log.trace(P_HDLR, "request approved for {0}", request);
			request.notifyProceedWithSending();

			send(request);

			if (request.isInteractive() || request.has_timeout()) {
				request.timeout = System.currentTimeMillis() + request.request_timeout;
				Log.trace(P_HDLR, "interactive request, timeout within {0}s", String.valueOf((request.timeout - System.currentTimeMillis()) / 1000));

				PushClientService service = (PushClientService) ApplicationContext.getAttribute(PushClientService.SYSTEM_REG);
				TimeKeeper timer = (TimeKeeper) System2.getAttribute("time-keeper");
				request.tke_id = timer.addSchedule(request.timeout, this, request.timeout_msg, service.getQueue(), request);
			} 
		}
	}
	
	@Override
	public int invoke(int method, int msg, int value, int n3, Object e1, Object e2, Object e3) {
		switch (method) {
		// request timeout scheduled through the time keeper
		case 90007: {
				// Acts only while the request is still tracked and is interactive or timed; it is
				// then marked pending and the stream reconnects.
				Request request = (Request) e1;
				if (requests.has(request.request_id.hashCode())) {
					Log.trace(P_HDLR, "request {0} timeout", request);
					if (!request.isInteractive() && !request.has_timeout()) {
						if (!request.isInteractive()) Log.trace(P_HDLR, "interactive request timeout, state is {0}", String.valueOf(request.isInteractive()));
					} else {
						Log.trace(P_HDLR, "request is interactive, stream reconnection begin");
						request.notifyPending();
						
						stream.reconnect();
					}
				}
			} break;
		default: break;
		}
		
		return 0;
	}
}
