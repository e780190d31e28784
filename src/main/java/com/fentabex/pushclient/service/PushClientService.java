/*
 * Runs the client side of a push service on one loop thread. It owns a Stream connection, a
 * MessageQueue whose handler is this object, and a persisted service-info DataMap. The constructor
 * only sets up listeners and configuration, and init must follow. init creates the stream and
 * queue, loads service info from the record store, applies server and heartbeat settings,
 * publishes this object and shared data in ApplicationContext, and starts the loop thread. Stream
 * notifications, configuration updates, approval requests and service-info changes are posted to
 * the queue and handled in dispatch or invoke. Listeners hear the results as method 900002 calls.
 */
package com.fentabex.pushclient.service;

import android.content.Context;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.cli.PacketHandler;
import com.fentabex.pushclient.cli.Stream;
import com.fentabex.pushclient.packet.PacketBuilder;
import com.fentabex.pushclient.request.Request;
import com.fentabex.pushclient.request.RequestInteractor;
import com.syvino.mobile.lang.ApplicationException;
import com.syvino.mobile.lang.Dispatchables;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.msmq.Message;
import com.syvino.mobile.msmq.MessageQueue;
import com.syvino.mobile.msmq.MessageQueueThreadHandler;
import com.syvino.mobile.rms.IRecordStore;
import com.syvino.mobile.rms.LocatorException;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.FastMap;
import com.syvino.mobile.util.LinkedList;
import com.syvino.mobile.util.TextFormat;

import java.util.Calendar;

import l.Log;

public class PushClientService implements IDispatchable, MessageQueueThreadHandler {
	
	/**
	 * Record store name that both init and save_service_info0 move to before reading or writing
	 * service info.
	 */
	public static final String STORE_NAME_SERVICE = "pushclient";

	/**
	 * Key under which init registers this instance in ApplicationContext; RequestHandler finds the
	 * service through it.
	 */
	public static final String SYSTEM_REG = "app.serv";
	
	/**
	 * Sent to listeners by process_service_info each time the service info is loaded or merged.
	 */
	public static final int EVT_SERVICE_INFO_ACQUIRED = 3001;
	
	public static final int THREAD_ID_SERVICE_LOOP = 2;
	
	/**
	 * Queue message codes handled by the switch in dispatch; STREAM_IS_ONLINE is accepted there
	 * but does nothing.
	 */
	public static final int MSG_SERVICE_STREAM_IS_ONLINE = 1000;
	public static final int MSG_SERVICE_STREAM_IS_BROKEN = 1001;
	public static final int MSG_SERVICE_READY_TO_SEND_REQUEST = 1002;
	public static final int MSG_POST_SERVICE_INFO = 1003;
	public static final int MSG_SERVICE_UPLINK_COMPLETE = 1004;
	public static final int MSG_SAVE_SERVICE_INFO = 1005;
	
	/**
	 * Approval and cancel codes, also handled only in dispatch; codes not listed in that switch
	 * fall through to invoke as the method number.
	 */
	public static final int MSG_REGISTER_INTERACTIVE_REQUEST = 2001;
	public static final int MSG_SERVICE_IGNORE_REQUEST = 2002;
	
	/**
	 * Created in init with this object as thread handler, so dispatch sees every message that
	 * service_loop0 takes.
	 */
	private MessageQueue message_queue;
	public PushClientConfiguration configuration;

	private boolean b_running;
	
	Dispatchables dispatchables;
	/**
	 * Integer-keyed map stored as record 1 of the pushclient store. Keys read here include 103
	 * (accounts), 1300 (plugins), 1140/1141 and 1700/1701.
	 */
	private DataMap service_info;
	
	/**
	 * Packet handlers in install order, walked when the stream breaks; services receives
	 * configuration updates and idle polls.
	 */
	FastList handlers;
	FastList services;
	public Stream stream;
	
	/**
	 * True from the first uplink-complete message until the stream breaks or end is called, so
	 * HANDSHAKE_COMPLETE fires once per session.
	 */
	private boolean session_ready;

	/**
	 * Approval messages parked while the stream status is not 1, drained in order on
	 * MSG_SERVICE_READY_TO_SEND_REQUEST.
	 */
	LinkedList approval_q;
	
	/**
	 * Idle scheduling state. next_wakeup is the earliest time any service asked for, and sleep is
	 * the wait passed to waitMessage. fire_idle is set by each ordinary message, so services are
	 * polled only once after activity.
	 */
	long next_wakeup;
	long sleep = 0;
	private boolean fire_idle;
	
	Context context;

	/**
	 * Events passed to listeners as method 900002; the first three and the configuration update
	 * also arrive from the stream under method 900001.
	 */
	public static final int USER_SERVICE_WIPEOUT = 10001;
	public static final int USER_SERVICE_SHUTDOWN = 10002;
	public static final int USER_SERVICE_ONLINE = 10003;	
	public static final int USER_CONFIGURATION_UPDATED = 10004;
	public static final int EVENT_SESSION_STATE = 10005;

	public static final int USER_SERVICE_HANDSHAKE_COMPLETE = 10006;
	public static final int USER_SERVICE_TEARDOWN_COMPLETE = 10007;
	public static final int USER_SERVICE_HANDSHAKE_START = 10008;	
	public static final int USER_SERVICE_ERROR = 10009;

	public static final int EVENT_WRONG_PROTOCOL = 10015;
	
	@SuppressWarnings("oracle.jdeveloper.java.insufficient-catch-block")
	public PushClientService(Context context) throws LocatorException {
		this.context = context;
		
		session_ready = false;

		dispatchables = new Dispatchables();
		configuration = new PushClientConfiguration(this);

		// A shared Calendar is published under handler.calendar.
		java.util.Calendar inst = java.util.Calendar.getInstance();
		ApplicationContext.setAttribute("handler.calendar", inst);
	}
	
	/**
	 * Must run once after the constructor. stream, queue, handlers and services stay null until
	 * here, so install, invoke and the request paths depend on it.
	 */
	public void init() throws LocatorException {

		stream = new Stream(context);
		stream.create(this);
		
		message_queue = (MessageQueue) new MessageQueue(true);
		message_queue.thread_handler = this;
		
		approval_q = new LinkedList();
		handlers = new FastList();
		services = new FastList();

		{
			service_info = new DataMap();
			
			IRecordStore recordstore = null;
			try {
				// An empty store gets a first record holding the empty map; otherwise record 1 is
				// read into service_info. Any exception is only printed, leaving service_info
				// empty or partly filled.
				recordstore = (IRecordStore) System2.newInstance(ApplicationContext.getProperty("recordstore.common", ""));
				recordstore.move(STORE_NAME_SERVICE);
				if (recordstore.size() == 0) {
					recordstore.save(-1, service_info);
				} else {
					recordstore.open(1, service_info);
				}
			} catch (Exception ex) { 
				ex.printStackTrace(); 
			} finally {
				System2.close(recordstore);

			}
			
			// A key 1140 holding the marker value is removed, so the MSG_POST_SERVICE_INFO
			// branch that builds a URL when 1140 is null can fire for it.
			String home = service_info.get(1140, "failed?"); 
			if ("failed?".equals(home)) {
				service_info.delete(1140);
			}

			// Listeners added between the constructor and init already receive this first
			// EVT_SERVICE_INFO_ACQUIRED, because dispatchables exists from the constructor.
			process_service_info();
		}
		
		{
			// Configuration 1 gives two server entries, each a string and an int (keys 10/11 and
			// 20/21). 1700 and 1701 come from service info; after a server change in invoke they
			// arrive here as null and -1.
			DataMap conf = configuration.get_configuration(1);
			stream.set_server_info(
					conf.get(10, ""),
					conf.get(11, 0),
					conf.get(20, ""),
					conf.get(21, 0),
					service_info.get(1700, null),
					service_info.get(1701, -1));

			// Configuration 2 supplies the heartbeat (key 200, default 60) and becomes the main
			// configuration that install hands to each new ServiceProvider.
			conf = configuration.get_configuration(2);
			stream.set_heartbeat(conf.get(200, 60));

			
			ApplicationContext.setAttribute("service.configuration.main", conf);
		}


		ApplicationContext.setAttribute("service.info", service_info);
		ApplicationContext.setAttribute(SYSTEM_REG, this);
		ApplicationContext.setAttribute("service.queue", message_queue);
		ApplicationContext.setAttribute("service.configuration", configuration);
		
		// The loop thread runs one priority step below the caller; invoke's method 1000000 branch
		// enters service_loop0.
		System2.startThread("app.service", this, THREAD_ID_SERVICE_LOOP, null, Thread.currentThread().getPriority() - 1);
	}
	
	//------------------------------------------------------------------------
	// accessor
	//------------------------------------------------------------------------
	
	public DataMap get_service_info() {
		return service_info;
	}
		
	//------------------------------------------------------------------------
	// stream manager wrapper
	//------------------------------------------------------------------------
	public void add_listener(IDispatchable dispatchable) {
		dispatchables.add_dispatchable(dispatchable);
	}
	/**
	 * Adds exactly like add_listener; listeners already registered are kept.
	 */
	public void set_listener(IDispatchable dispatchable) {
		dispatchables.add_dispatchable(dispatchable);
	}
	public void remove_listener(IDispatchable dispatchable) {
		dispatchables.remove_dispatchable(dispatchable);
	}

	public void start(boolean turbo) {
		stream.start(turbo);
	}

	/**
	 * Clearing session_ready means the next uplink completion fires HANDSHAKE_COMPLETE again.
	 */
	public void end() {
		stream.stop();
		session_ready = false;
	}
	
	/**
	 * Both the session state and the stream status must equal 1.
	 */
	public boolean is_session_running() {
		return stream.get_session_state() == 1 && stream.requestStreamStatus() == 1;
	}
	
	public MessageQueue getQueue() {
		return message_queue;
	}
	
	//------------------------------------------------------------------------
	// service manager access interface 
	//------------------------------------------------------------------------
	public void install(ServiceProvider service) {
		DataMap info = (DataMap) ApplicationContext.getAttribute("service.configuration.main");
		services.addElement(service);
		service.update_configuration(info);
		service.install(this);
	}
	/**
	 * Registered both here, for broken-stream notices, and with the stream.
	 */
	public void install(PacketHandler handler) {
		handlers.addElement(handler);
		stream.install(handler);
		handler.install(this);
	}

	/**
	 * Only posts a message. The stream check and any queueing happen on the loop thread, and the
	 * handler hears back through notify_approved.
	 */
	public void requestForApproval(PacketHandler handler, Request request) {
		message_queue.postMessage(new Message(MSG_REGISTER_INTERACTIVE_REQUEST, 0, 0, 0, handler, request, null));
	}
	
	
	//------------------------------------------------------------------------
	// message queue
	//------------------------------------------------------------------------
	@Override
	public int invoke(int method, int msg, int value, int n3,
	                  Object e1, Object e2, Object e3) {
		switch (method) {
		// notifications coming from the stream
		case 900001:
			switch (msg) {
			// Stream code 2002 becomes a ready-to-send message. Code 2003 gives listeners
			// TEARDOWN_COMPLETE and queues a broken-stream message.
			case 2002:
				message_queue.postMessage(MSG_SERVICE_READY_TO_SEND_REQUEST, 0, 0, 0, null, null, null);
				break;
			case 2003: {
					dispatchables.invoke(900002, USER_SERVICE_TEARDOWN_COMPLETE, value, n3, e1, e2, e3);
					message_queue.postMessage(MSG_SERVICE_STREAM_IS_BROKEN, 0, 0, 0, null, null, null);
				} break;

			case USER_SERVICE_WIPEOUT:
			case USER_SERVICE_SHUTDOWN:
				dispatchables.invoke(900002, msg, value, n3, e1, e2, e3);
				dispatchables.invoke(900002, USER_SERVICE_TEARDOWN_COMPLETE, value, n3, e1, e2, e3);
				break;
			case USER_SERVICE_ONLINE:
				dispatchables.invoke(900002, msg, value, n3, e1, e2, e3);
				// With a session already up, listeners also get HANDSHAKE_START and then
				// HANDSHAKE_COMPLETE right after ONLINE.
				if (session_ready) {
					dispatchables.invoke(900002, USER_SERVICE_HANDSHAKE_START, value, n3, e1, e2, e3);
					dispatchables.invoke(900002, USER_SERVICE_HANDSHAKE_COMPLETE, value, n3, e1, e2, e3);
				}
				break;
			case USER_CONFIGURATION_UPDATED:
				switch (value) {
				// Value 1 carries new server info, and the stream gets empty extra values. 1700 is
				// dropped and 1701 reset to -1 before saving, so the next init also passes null
				// and -1.
				case 1: {
						DataMap map = (DataMap) e1;
						stream.set_server_info(
								map.get(10, ""),
								map.get(11, 0),
								map.get(20, ""),
								map.get(21, 0), "", -1);
						service_info.delete(1700);
						service_info.set(1701, -1);
						save_service_info0();
					}
					break;
				case 2: {
						DataMap map = (DataMap) e1;
						
						// Key 30000 equal to 1 queues an up packet built from three flag/number
						// pairs (1000/1001, 2000/2001, 3000/3001; numbers default to 10).
						// Heartbeat and every installed service are then updated from the same
						// map.
						if (map.get(30000, 0) == 1) stream.queuePacket(PacketBuilder.create_up(stream.session_info.id,
						        map.get(1000, false), map.get(1001, 10),
						        map.get(2000, false), map.get(2001, 10),
						        map.get(3000, false), map.get(3001, 10)));
						
						stream.set_heartbeat(map.get(200, 60));

						for (int i = 0; i < services.size(); i++) {
							ServiceProvider service = (ServiceProvider) services.elementAt(i);
							service.update_configuration(map);
						}
					}
					break;
				default: break;
				}
				break;
			default: break;
			}
			break;
		// events forwarded to the listeners
		case 900002:
			dispatchables.invoke(method, msg, value, n3, e1, e2, e3);
			break;
		case 1000000: service_loop0(); break;
		default: break;
		}	
		return 0;
	}
	
	/**
	 * The map is merged on the loop thread, not here.
	 */
	public void post_service_info(DataMap service_info) {
		message_queue.postMessage(MSG_POST_SERVICE_INFO, 0, 0, 0, service_info, null, null);
	}
	
	public void save_service_info() {
		message_queue.postMessage(MSG_SAVE_SERVICE_INFO, 0, 0, 0, null, null, null);
	}
	
	/**
	 * The first of these after a break fires HANDSHAKE_COMPLETE.
	 */
	public void notify_uplink_complete() {
		message_queue.postMessage(MSG_SERVICE_UPLINK_COMPLETE, 0, 0, 0, null, null, null);
	}

	public void notify_stream_broken() {
		message_queue.postMessage(MSG_SERVICE_STREAM_IS_BROKEN, 0, 0, 0, null, null, null);
	}
	
	public void notify_stream_ready_to_send() {
		message_queue.postMessage(MSG_SERVICE_READY_TO_SEND_REQUEST, 0, 0, 0, null, null, null);
	}
		
	/**
	 * Runs while b_running is true, passing each message to dispatch. A true result (the idle
	 * case) waits up to sleep ms, and notify(msg) follows every message.
	 */
	private void service_loop0() {
		b_running = true;
		while (b_running) {
			Message msg = message_queue.getMessage();
			if (dispatch(msg)) {
				message_queue.waitMessage(sleep);
			}
			message_queue.notify(msg);
		}
	}
	
	@Override
	public boolean dispatch(Message msg) {
		try
		{
			boolean r = false;
			// Message code 1879048191 is the idle case. Services are polled with one shared
			// current time only when fire_idle is set, keeping the smallest wake time. With none,
			// next_wakeup becomes now and fire_idle stays armed. sleep is then at least 1000 ms:
			// with no services, next_wakeup is now and sleep is 1000.
			if (msg.msg == 1879048191) {
				next_wakeup = Long.MAX_VALUE;
				if (fire_idle) {
					fire_idle = false;
					
					sleep = System.currentTimeMillis();
					for (int i = 0; i < services.size(); i++) {
						ServiceProvider service = (ServiceProvider) services.elementAt(i);
						next_wakeup = Math.min(service.service_idle(sleep), next_wakeup);
					}
				}

				if (next_wakeup == Long.MAX_VALUE) {
					fire_idle = true;
					next_wakeup = System.currentTimeMillis();
				}

				sleep = Math.max(System.currentTimeMillis() - next_wakeup, 1000);
				r = true;
			} else {
				// Any ordinary message re-arms the idle poll.
				fire_idle = true;
				// Messages that carry their own dispatchable go back to the queue instead of the
				// switch below.
				if (msg.dispatchable != null) {
					message_queue.dispatch(msg);
				} else {
					switch (msg.msg) {
					case MSG_POST_SERVICE_INFO:
						{
							DataMap info = (DataMap) msg.o1;

							// Incoming entries overwrite same-keyed entries; keys absent from the
							// incoming map are kept.
							FastMap.HashIterator i = info.itr();
							while (i.hasNext()) {
								FastMap.Entry it = i.next();
								service_info.set(it.key, it.value);
							}

							String eph = (String) service_info.get(1140, null);
							// Without 1140, a URL is built from the tone URL and 1141 is set to 1.
							// get_url(1140) then passes it through make_url, which adds asid when
							// a session is up.
							if (eph == null) {
								String uri = (String) service_info.get(ServiceUrl.EKEY_SERVICE_TONE, "");
								uri = uri + "/cos/o.x?c=/pushMail/registration&func=personal_info";
								service_info.set(1140, uri);
								service_info.set(1141, 1);
							}

							ApplicationContext.setAttribute("service.info", service_info);
							process_service_info();
							save_service_info0();
						}
						break;
					case MSG_SAVE_SERVICE_INFO:
						save_service_info0();
						break;
					case MSG_SERVICE_STREAM_IS_ONLINE:
						break;
					case MSG_SERVICE_UPLINK_COMPLETE:
						// Only the first uplink completion per session notifies listeners.
						if (!session_ready) dispatchables.invoke(900002, USER_SERVICE_HANDSHAKE_COMPLETE, 0, 0, null, null, null);
						session_ready = true;
						break;
					case MSG_SERVICE_STREAM_IS_BROKEN:
						session_ready = false;
						dispatchables.invoke(900002, USER_SERVICE_ERROR, 0, 0, null, null, null);
						
						Log.trace("svc.ringemail", "stream is broken, notifying packet handlers", null);
						// Only RequestHandler instances whose is_stream_state_required returns
						// true get state 5; the base class returns false.
						for (int i = 0; i < handlers.size(); i++) {
							Object handler = handlers.elementAt(i);
							if (handler instanceof RequestHandler) {
								RequestHandler requestHandler = (RequestHandler) handler;
								if (requestHandler.is_stream_state_required()) requestHandler.notify_stream_state(5);
							}
						}
						break;
					case MSG_SERVICE_READY_TO_SEND_REQUEST:
						{
							Message approved;
							// Loops until get returns null, approving each parked request in
							// arrival order.
							while ((approved = (Message) approval_q.get()) != null) {
								RequestHandler handler = (RequestHandler) approved.o1;
								handler.notify_approved((Request) approved.o2);
							}
						}
						break;

						
					case MSG_REGISTER_INTERACTIVE_REQUEST:
						{
							RequestHandler handler = (RequestHandler) msg.o1;
							Request request = (Request) msg.o2;
							
							int stream_state = stream.requestStreamStatus();
							// Status 1 approves at once on this thread. Any other status marks the
							// request as checking and parks it with its handler until the stream
							// reports ready.
							if (stream_state == 1) 
							{
								Log.trace("svc.ringemail", "stream is ready for request process");
								handler.notify_approved(request);
							} 
							else 
							{
								Log.trace("svc.ringemail", "stream will notify when ready to process request");

								request.notifyChecking();
								approval_q.add(new Message(null, 0, msg.n1, 0, 0, handler, request, null));
							}
						} 
						break;
					case MSG_SERVICE_IGNORE_REQUEST:
						{
							RequestInteractor requestInteractor = (RequestInteractor)msg.o1;
							requestInteractor.b_interactive = false;
						}
						break;
					default: msg.return_value = invoke(msg.msg, msg.n1, msg.n2, msg.n3, msg.o1, msg.o2, msg.o3); break;
					}
				}
			}
			return r;
		} catch (Exception e)
		{
			System.out.println("PushClientService.dispatch");;
			for (StackTraceElement s : msg.elements)
			{
				System.err.println(s);
			}
			throw new ApplicationException(getClass(), e);
		}
	}
	
	/**
	 * Always writes record 1, the record init reads. Errors are printed and swallowed, so the
	 * in-memory map can be newer than the store.
	 */
	private void save_service_info0() {
		IRecordStore recordstore = null;
		try {
			recordstore = (IRecordStore) System2.newInstance(ApplicationContext.getProperty("recordstore.common", ""));
			recordstore.move(STORE_NAME_SERVICE);
			recordstore.save(1, service_info);
		} catch (Exception ex) { 
			ex.printStackTrace(); 
		} finally {
			System2.close(recordstore);
		}
	}
	
	/**
	 * Splits key 103 on commas into the account list and key 1300 into the plugin DataMap. It
	 * publishes both, then notifies listeners through the 900002 branch of invoke.
	 */
	private void process_service_info() {
		FastList accounts = TextFormat.explode((String) service_info.get(103, ""), ',');
		ApplicationContext.setAttribute("service.info.accounts", accounts);

		DataMap p_configs = TextFormat.explodeToDataMap((String) service_info.get(1300, ""), ',');
		ApplicationContext.setAttribute("service.info.plugins", p_configs);
		
		invoke(900002, EVT_SERVICE_INFO_ACQUIRED, 0, 0, service_info, null, null);
	}
	
	public String get_url(int ekey) {
		String url = (String) service_info.get(ekey, null);
		int url_mod = (Integer) service_info.get(ekey + 1, 0);
		if (url == null) {
			if (ekey == 1140) {
				url = (String) service_info.get(ServiceUrl.EKEY_SERVICE_ADMIN, "");
				url = url + "/cos/o.x?c=/pushMail/registration&func=personal_info&asid=" + stream.session_info.id;
			} else {
				return "http://www.pushmail.example/";
			}
		}
		
		String url2 = "";
		if (url_mod == 1) {
			url2 = make_url(url);
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append(url.startsWith("http://") ? "" : "http://").append(url);
			url2 = sb.toString();
		}
		return url2;
	}

	public String make_url(String orig) {	
		StringBuffer sb = new StringBuffer();
		sb.append(orig.startsWith("http://") ? "" : "http://").append(orig);
		if (stream.get_session_state() == 1 && stream.session_info != null)
		{
			sb.append("&asid=").append(stream.session_info.id); 
		}
		return sb.toString();
	}
	
	public String fix_url(String orig) {	
		StringBuffer sb = new StringBuffer();
		sb.append(orig.startsWith("http://") ? "" : "http://").append(orig);
		return sb.toString();
	}

	/**
	 * Posts MSG_SERVICE_IGNORE_REQUEST so that b_interactive is cleared on the loop thread.
	 */
	public void cancel_request(RequestInteractor ref) {
		message_queue.postMessage(MSG_SERVICE_IGNORE_REQUEST, 0, 0, 0, ref, null, null);
	}
}
