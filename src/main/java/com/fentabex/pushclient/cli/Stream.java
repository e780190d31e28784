/*
 * Runs one push session to a server: a dedicated session-loop thread drains message_queue, and the
 * public methods only post or deliver messages to it, so most session fields change on that
 * thread. A connect thread opens the socket, hands it to the loop through MSG_ACCEPT_SOCKET, then
 * stays on as the reader, parsing XML and dispatching top-level elements to the PacketHandlers in
 * handlers. Once a socket is accepted, the stream either performs a Diffie-Hellman exchange and
 * wraps the uplink streams with the shared AES key, or logs in directly. Outgoing packets wait in
 * the uplink's queue until the loop's housekeeping pass writes them between heartbeats. Read and
 * write failures return through invoke with target 90005, which disposes the uplink and schedules
 * the next reconnect.
 */
package com.fentabex.pushclient.cli;

import android.content.Context;

import com.fentabex.assessment.DeviceCapability;
import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.cli.handler.LoginHandler;
import com.fentabex.pushclient.cli.io.SecureBlockInputStream2;
import com.fentabex.pushclient.cli.io.SecureBlockOutputStream;
import com.fentabex.pushclient.cli.secure.DiffieHellmanKeyExchange;
import com.fentabex.pushclient.cli.structs.LoginInfo;
import com.fentabex.pushclient.packet.PacketBuilder;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.pushclient.service.RequestHandler;
import com.fentabex.pushclient.util.IXmlParserFactory;
import com.fentabex.pushclient.xml.XmlParser;
import com.syvino.mobile.codec.Base64;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.io.ISocket;
import com.syvino.mobile.io.ISocketFactory;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.msmq.Message;
import com.syvino.mobile.msmq.MessageQueue;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.LinkedList;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;

import l.Log;

import org.bouncycastle.crypto2.AESFastEngine;
import org.bouncycastle.crypto2.CBCBlockCipher;
import org.bouncycastle.crypto2.KeyParameter;
import org.bouncycastle.crypto2.PaddedBufferedBlockCipher;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Dispatched through invoke. Target 1000000 selects a thread body, 900001 carries requests from
 * outside, and 90005 handles stream exceptions raised by either thread.
 */
public class Stream implements IDispatchable {
	public static final String SYSTEM_REG="app.session";
	/**
	 * 60,000 ms. Traffic inside this window counts as proof that the stream is alive. Past it, a
	 * status request or a non-empty queue makes sendq0 start a heartbeat probe.
	 */
	public static final int LAST_COMMUNICATION_BRACKET=1000*60;
	/**
	 * Used by sendq0 as the heartbeat deadline while no accepted uplink exists, so the loop wakes
	 * at least every 120 s.
	 */
	private static final long TIMER_CONNECTTIMEOUT=1000*120;
	/**
	 * Reconnect deadline set when a socket is accepted. If the reader sees no parser event within
	 * 5 minutes, the housekeeping pass disconnects the uplink.
	 */
	private static final long TIMER_FIRSTPACKETTIMEOUT=1000*60*5;
	/**
	 * Every parser event pushes the reconnect deadline 20 minutes ahead, so a silent but open
	 * connection is recycled after that long.
	 */
	private static final long TIMER_PACKETTIMEOUT=1000*60*20;

	/**
	 * Message codes accepted by invoke: the USER_ codes and PRV_LH_STREAM_CONNECTION_ROUTING under
	 * target 900001, and PRV_STREAM_EXCEPTION under target 90005.
	 */
	public static final int USER_UPDATE_SESSION_ID=1000;
	public static final int USER_MARK_STREAM_CONNECTION_ONLINE=1002;
	public static final int PRV_LH_STREAM_CONNECTION_ROUTING=1003;
	public static final int PRV_STREAM_EXCEPTION=1004;

	/**
	 * Passed to System2.startThread and matched in invoke to choose between the session loop and
	 * the connect/read body.
	 */
	private static final int THREAD_ID_SESSION_LOOP=1;
	private static final int THREAD_ID_CONNECT=2;

	/**
	 * Private codes understood only by session_loop0. MSG_CONNECTION_REVOKED and
	 * MSG_ENCRYPTION_REVOKED have no case there, so posting them only wakes the loop.
	 */
	private static final int MSG_SET_SESSION_STATE=100;
	private static final int MSG_ACCEPT_SOCKET=101;
	private static final int MSG_RELAY_STREAM_EXCEPTION=102;
	private static final int MSG_STREAM_UPDATE_SESSION_ID=103;
	private static final int MSG_MARK_STREAM_CONNECTION_ONLINE=104;
	private static final int MSG_UPDATE_LAST_COMMUNICATION_TIMESTAMP=105;
	private static final int MSG_ENCRYPTION_ACCEPTED=203;
	private static final int MSG_ENCRYPTION_REVOKED=204;
	private static final int MSG_CONNECTION_REVOKED=502;
	private static final int MSG_Q_PACKET=300;
	private static final int MSG_REQUEST_STREAM_STATUS=301;
	private static final int MSG_RECONNECT=302;
	private static final int MSG_REQUEST_SESSION_STATUS=304;
	private static final int MSG_REQUEST_UPLINK_STATE=305;
	private static final int MSG_SET_SERVER_INFO=306;
	private static final int MSG_RECONNECT2=307;
	private static final int MSG_SET_HIBERNATE=308;
	private static final int MSG_SET_KILL=309;
	private static final int MSG_UPLINK_DISPOSED=6001;

	/**
	 * A stop request moves a running session to SESSION_STATE_STOPPING, never back to
	 * SESSION_STATE_STOP. After the first start, a later start therefore takes the quick-reconnect
	 * branch.
	 */
	public static final int SESSION_STATE_STOPPING=-1;
	public static final int SESSION_STATE_STOP=0;
	public static final int SESSION_STATE_RUNNING=1;

	/**
	 * Passed as p1 of PRV_STREAM_EXCEPTION to say which side failed. UPLINK_CONNECT_STREAM also
	 * equals uplink state 0, which request_uplink_state reports.
	 */
	public static final int UPLINK_CONNECT_STREAM=0;
	public static final int UPLINK_UP_STREAM=1;
	public static final int UPLINK_DOWN_STREAM=2;
	public static final int UPLINK_BOTH_STREAM=3;

	/**
	 * Return values of MSG_ACCEPT_SOCKET that tell the connect thread whether to keep or close its
	 * socket.
	 */
	public static final int SOCKET_ACCEPTED=1;
	public static final int SOCKET_REJECTED=2;

	/**
	 * Results of requestStreamStatus: 1 when the uplink is online with recent traffic, 2 when the
	 * service will be told later through notify_stream_ready_to_send.
	 */
	public static final int STREAM_MAYBE_READY_TO_SEND=1;
	public static final int STREAM_WILL_NOTIFY_WHEN_READY=2;
	public static final int STREAM_STATE_BROKEN=5;

	public static final int POST_NOTIFY_SERVICE=1;
	public static final int NOTIFY_STREAM_ONLINE=2001;
	public static final int NOTIFY_STREAM_READY_TO_SEND=2002;
	public static final int NOTIFY_STREAM_BROKEN=2003;

	/**
	 * Sent in the start tag of an encrypted session.
	 */
	private static final int COMPRESSION_ENABLED=1;

	public PushClientService service_facade;
	protected Hashtable handlers;

	/**
	 * Appended after each packet in sendq0 only when the output is not a SecureBlockOutputStream.
	 */
	private static final byte[] PACKET_END = "\n".getBytes();

	/**
	 * Incremented for every new Uplink. MSG_ACCEPT_SOCKET rejects sockets from any uplink whose id
	 * differs, so a slow connect thread can't install a socket after a newer attempt has begun.
	 */
	private int session_uplink_id=0;
	public SessionInfo session_info;
	public int use_server;
	/**
	 * Slots 0, 1 and 2 follow the up, down and connection arguments of set_server_info. Only slot
	 * 2 is used to connect, and a port at or below 0 there means no route is known.
	 */
	protected String[] host;
	protected int[] port;
	/**
	 * Written mostly on the loop thread. The connect/read thread only reads it to decide whether
	 * to keep reading.
	 */
	protected int session_state;
	protected boolean b_running;
	/**
	 * Time at which the housekeeping pass acts on the uplink: it connects, drops or disconnects
	 * it. Long.MAX_VALUE disables this until something schedules a reconnect.
	 */
	protected long reconnect_deadline;
	/**
	 * Counts down on failed connects. Each of the first four failures retries after 500 ms; the
	 * fifth waits 15 minutes and refills the count to 5.
	 */
	protected int reconnect_retries;
	private Uplink uplink;
	/**
	 * Uplinks already disconnected by disconnect0. They are removed when their reader posts
	 * MSG_UPLINK_DISPOSED, or disposed by housekeeping 10 s after their timestamp.
	 */
	private FastList disposed_uplinks;
	protected MessageQueue message_queue;
	/**
	 * Next time sendq0 sends a heartbeat. Long.MAX_VALUE while reconnecting or stopped.
	 */
	private long heartbeat_deadline;
	/**
	 * Number of beats in the next readiness probe. Set from requestStreamStatus and restored to 5
	 * once the probe starts.
	 */
	private int num_heartbeat=5;
	private int heartbeat_counter;
	/**
	 * Heartbeat interval in minutes; sendq0 multiplies it by 60,000.
	 */
	private int heartbeat;
	private Context context;
	/**
	 * Set by a status request that could not be answered at once. Cleared when a probe completes
	 * or the uplink goes online, each time the service is notified.
	 */
	private boolean notify_service_about_stream_readiness;
	private long last_communication;
	/**
	 * True once the connect retries are exhausted. With no uplink, request_uplink_state then
	 * reports 0 instead of 2.
	 */
	private boolean pending_mode;
	private boolean hibernate;
	/**
	 * Counts messages handled since the last purge of disposed_uplinks. The purge runs on a
	 * housekeeping pass only after more than 2.
	 */
	private int fire_idle;
	/**
	 * True while a heartbeat probe runs. Queued packets are held back until the probe's beats are
	 * all sent.
	 */
	private boolean sendq_check;
	public boolean route_server=true;
	private boolean beat_burst;
	public TrafficInfo traffic;
	/**
	 * Chooses the key-exchange path in notify_uplink_state0. A start from SESSION_STATE_STOP
	 * forces it to true.
	 */
	protected boolean secure;

	/**
	 * Registers the instance under SYSTEM_REG and starts the session loop at once. create must be
	 * called before start, because the state handlers post to service_facade.
	 */
	public Stream(Context context) {
		this.context=context;
		this.host=new String[] {"", "", ""};
		this.port=new int[] {-1, -1, -1};
		this.message_queue=new MessageQueue(true);
		this.session_info=new SessionInfo();
		this.disposed_uplinks=new FastList();
		this.handlers=new Hashtable();
		this.traffic=new TrafficInfo();
		ApplicationContext.setAttribute("service.traffic", traffic);
		System2.setAttribute(SYSTEM_REG, this);
		System2.startThread(SYSTEM_REG, this, THREAD_ID_SESSION_LOOP, null);
	}

	/**
	 * The deadline of 0 makes the next housekeeping pass send a beat immediately. The queued
	 * single-space packet reaches the server only if an uplink queue exists.
	 */
	public void set_heartbeat(int heartbeat) {
		this.heartbeat=heartbeat;
		heartbeat_deadline=0;
		ByteBuffer bsbheart=new ByteBuffer(" ".getBytes());
		queuePacket(bsbheart);
	}

	/**
	 * Registers the login handler under the key "login", which login0 looks up.
	 */
	public void create(PushClientService service) {
		this.service_facade=service;
		LoginHandler h_login=new LoginHandler(this);
		h_login.install(service);
		this.handlers.put("login", h_login);
	}


	/**
	 * Registering is left entirely to the handler's install method.
	 */
	public void install(PacketHandler handler) {
		handler.install(this);
	}

	public int get_session_state() {
		return session_state;
	}

	/**
	 * Also called directly from the loop thread, for relayed exceptions and in sendq0, send0 and
	 * notify_uplink_state0. The 90005 branch therefore runs on whichever thread calls it.
	 */
	@Override
	public int invoke(int target, int msg, int p1, int p2, Object o1, Object o2, Object o3) {
		switch (target) {
		case 1000000:
			switch (msg) {
			case THREAD_ID_SESSION_LOOP:
				session_loop0();
				break;
			case Stream.THREAD_ID_CONNECT:
				uplink_connect0((Uplink) o1);
				break;

			}
			break;
		case 900001:
			switch (msg) {
			// Turned into loop messages so that session_info and the uplink state change on the
			// loop thread.
			case Stream.USER_UPDATE_SESSION_ID:
				message_queue.syncMessage(this, Stream.MSG_STREAM_UPDATE_SESSION_ID, 0, 0, 0, o1, null, null);
				break;
			case Stream.USER_MARK_STREAM_CONNECTION_ONLINE:
				message_queue.syncMessage(this, Stream.MSG_MARK_STREAM_CONNECTION_ONLINE, 0, 0, 0, o1, o2, null);
				break;
			case Stream.PRV_LH_STREAM_CONNECTION_ROUTING:
				service_facade.getQueue().postMessage(service_facade, 900002, 10005, 26, 0, null, null, null);
				break;
			}
			break;
		case 90005:
			switch (msg) {
			// Heartbeats stop until a new uplink is accepted. retries is reported to the service;
			// it is the unchanged count except after a connect failure.
			case Stream.PRV_STREAM_EXCEPTION:
				Log.trace("session", "stream exception on {0}", uplink);
				int retries=reconnect_retries;
				heartbeat_deadline=Long.MAX_VALUE;
				switch (p1) {
				case UPLINK_CONNECT_STREAM:
					// A failed connect drops the uplink at once, so the next expired deadline
					// starts a fresh connect0 rather than waiting for disposal.
					if (uplink!=null) uplink.dispose();
					uplink=null;
					Log.trace("session", "uplink failed to make connection");
					Exception e=(Exception) o2;
					Log.trace("session", e.getMessage());
					StackTraceElement[] steArray =e.getStackTrace();
					for (int i = 0, count = steArray.length; i < count; i++) {
						Log.trace("session", steArray[i].toString());
					}
					if (e.getCause()!=null) {
						Throwable cause=e.getCause();
						Log.trace("session", "cause : "+cause.getMessage());
						steArray =cause.getStackTrace();
						for (int i = 0, count = steArray.length; i < count; i++) {
							Log.trace("session", steArray[i].toString());
						}
					}
					// Example: starting from 5, failures leave 4, 3, 2 and 1 with 500 ms delays.
					// The fifth leaves 0, so the wait becomes 900,000 ms, the count resets to 5
					// and pending_mode turns on.
					reconnect_retries--;
					retries=reconnect_retries;
					int _delay;
					if (reconnect_retries>0) {
						_delay=500;
						pending_mode=false;
					} else {
						_delay=1000*60*15;
						reconnect_retries=5;
						pending_mode=true;
					}
					// Forgets the routed connection port, so the next uplink_connect0 finds no
					// server and repeats the routing lookup.
					port[2]=-1;
					reconnect_deadline=System.currentTimeMillis()+_delay;
					break;
				case UPLINK_UP_STREAM:
					Log.trace("session", "error on up {0}", uplink);
					// The uplink is disposed but not cleared here. The field is nulled when its
					// reader posts MSG_UPLINK_DISPOSED.
					if (uplink!=null) uplink.dispose();
					reconnect_deadline=System.currentTimeMillis()+500;
					break;
				case UPLINK_DOWN_STREAM:
					Log.trace("session", "error on dl {0}", uplink);
					if (uplink!=null) uplink.dispose();
					reconnect_deadline=System.currentTimeMillis()+500;
					break;
				default:
					reconnect_deadline=System.currentTimeMillis()+500;
				break;
				}
				// p2 of 1 means the failure was seen on a live stream, so the service hears about
				// the broken stream right away.
				if (p2==1) service_facade.notify_stream_broken();
				service_facade.getQueue().postMessage(service_facade, 900002, 10005, 25, retries, null, null, null);
				break;
			}
			break;
		}
		return 0;
	}

	public void start(boolean secure) {
		// The secure flag travels as n2, but the state handler takes secure from its own start
		// branch.
		message_queue.syncMessage(this, MSG_SET_SESSION_STATE, SESSION_STATE_RUNNING, secure ? 1:0, 0, null, null, null);
	}
	public void stop() {
		message_queue.syncMessage(this, MSG_SET_SESSION_STATE, SESSION_STATE_STOP, 0, 0, null, null, null);
	}
	/**
	 * While hibernating, the loop does not connect when no uplink exists, and sendq0 sends no
	 * heartbeats.
	 */
	public void set_hibernate(boolean hibernate) {
		message_queue.postMessage(this, MSG_SET_HIBERNATE, hibernate ? 1:0, 0, 0, null, null, null);
	}
	public void kill_current_socket() {
		message_queue.postMessage(this, MSG_SET_KILL, 0, 0, 0, null, null, null);
	}
	/**
	 * Unlike reconnect, this keeps a working uplink. It forces an immediate beat with a counter of
	 * 10 and pushes the reconnect deadline 20 minutes ahead.
	 */
	public void try_reconnect() {
		message_queue.postMessage(this, MSG_RECONNECT2, 0, 0, 0, null, null, null);
	}
	public void reconnect() {
		message_queue.syncMessage(this, MSG_RECONNECT, 0, 0, 0, null, null, null);
	}
	/**
	 * Dropped silently when there is no uplink or no queue yet; the queue is created only when a
	 * socket is accepted.
	 */
	public void queuePacket(ByteBuffer data) {
		message_queue.postMessage(this, MSG_Q_PACKET, 0, 0, 0, data, null, null);
	}
	/**
	 * n sets how many beats the readiness probe sends; 0 means 5.
	 */
	public int requestStreamStatus(int n) {
		return message_queue.sendMessage(new Message(this, MSG_REQUEST_STREAM_STATUS, n, 0, 0, null, null, null));
	}
	public int requestStreamStatus() {
		return message_queue.sendMessage(new Message(this, MSG_REQUEST_STREAM_STATUS, 0, 0, 0, null, null, null));
	}
	/**
	 * Reads uplink and pending_mode directly on the caller's thread rather than through
	 * MSG_REQUEST_UPLINK_STATE, and follows the same rules.
	 */
	public int request_uplink_state() {
		int state=(uplink==null) ? UPLINK_CONNECT_STREAM:uplink.state;
		if (!pending_mode && uplink==null) state=2;
		return state;
	}
	/**
	 * A port of -1 leaves that host and port slot unchanged.
	 */
	public void set_server_info(String up, int upport, String dl, int dlport, String conn, int connport) {
		message_queue.postMessage(new Message(this, MSG_SET_SERVER_INFO, upport, dlport, connport, up, dl, conn));
	}
	private void session_loop0() {

		b_running=true;
		while (b_running) {
			Message msg=message_queue.getMessage();
			// periodic housekeeping pass
			if (msg.msg==1879048191) {
				// Purges uplinks disconnected more than 10,000 ms ago whose readers never reported
				// disposal.
				if (fire_idle>2) {
					fire_idle=0;
					if (this.disposed_uplinks.size()>0) {
						FastList.Itr iterator=this.disposed_uplinks.iterate();
						while (iterator.hasNext()) {
							Uplink _uplink=(Uplink) iterator.next();
							if (System.currentTimeMillis()-_uplink.timestamp>1*10*1000) {
								_uplink.dispose();
								iterator.remove();
							}
						}
					}
				}
				// Once the reconnect deadline passes, the action depends on the uplink state.
				// Connecting (0) is dropped and reported as broken. Disconnected (1) is dropped
				// only when multiple uplinks aren't supported. Accepted or online (3, 4) is
				// disconnected.
				if (session_state==SESSION_STATE_RUNNING) {
					if (System.currentTimeMillis()>=reconnect_deadline) {
						Log.trace("session", "reconnect requested, current uplink = {0}", uplink);
						heartbeat_deadline=Long.MAX_VALUE;
						if (uplink!=null) {
							switch (uplink.state) {
							case 0: // connect nullification
								uplink=null;
								notify_uplink_state0(UPLINK_CONNECT_STREAM);
								break;
							case 1: // disconnect
								// If the uplink is kept, the deadline stays expired, so every pass
								// repeats this until MSG_UPLINK_DISPOSED clears the field and a
								// new connect begins.
								if (DeviceCapability.CAPABILITY_MULTIPLE_UPLINK==0) uplink=null;
								break;
							case 3:
							case 4:
								disconnect0(uplink, false);
								break;
							}
						} else {
							if (!hibernate) {
								Log.trace("session", "no uplink, immediate connect");
								connect0();
							} else {
								// Connects are suspended until another message sets a new
								// deadline.
								reconnect_deadline=Long.MAX_VALUE;
							}
						}
					} else {
						sendq0();
					}
				} else {
					reconnect_deadline=Long.MAX_VALUE;
					heartbeat_deadline=Long.MAX_VALUE;
				}
				long _timeout;
				// Sleeps until the nearer of the two deadlines, with a floor of 100 ms. Example:
				// reconnect due in 30,000 ms and heartbeat in 2,000 ms gives a 2,000 ms wait;
				// deadlines already past give 100 ms.
				_timeout=reconnect_deadline-System.currentTimeMillis();
				_timeout=Math.min(heartbeat_deadline-System.currentTimeMillis(), _timeout);
				_timeout=Math.max(_timeout, 100);
				message_queue.waitMessage(_timeout);
			} else {
				fire_idle++;
				switch (msg.msg) {
				case MSG_RELAY_STREAM_EXCEPTION:
					// Exceptions from the connect or reader thread are relayed here, so the uplink
					// cleanup runs on the loop thread.
					invoke(90005, Stream.PRV_STREAM_EXCEPTION, msg.n1, msg.n2, msg.o1, msg.o2, msg.o3);
					break;
				case MSG_RECONNECT:
					Log.trace("session", "reconnect requested, using session recycle");
					// Refills the retries and leaves pending mode so the recycled session gets the
					// full retry sequence.
					reconnect_retries=5;
					pending_mode=false;
					reconnect_deadline=System.currentTimeMillis()+100;
					break;
				case MSG_RECONNECT2:
					if (uplink==null) {
						Log.trace("session", "reconnect requested, creating new uplink");
						reconnect_retries=5;
						pending_mode=false;
						reconnect_deadline=System.currentTimeMillis()+500;
					} else {
						Log.trace("session", "reconnect requested, continue with current connection");
						heartbeat_deadline=0;
						heartbeat_counter=10;
						reconnect_deadline=System.currentTimeMillis()+1000*60*20;
					}
					break;
				case MSG_SET_SESSION_STATE:
					Log.trace("session", "set session state = {0}", msg.n1!=0 ? "run":"stop");
					if (msg.n1!=0) {
						switch (session_state) {
						case SESSION_STATE_RUNNING:
						case SESSION_STATE_STOPPING:
							// Already running or stopping: just reconnect 50 ms from now, which
							// disconnects any current uplink on the next pass.
							reconnect_deadline=System.currentTimeMillis()+50;
							session_state=SESSION_STATE_RUNNING;
							Log.trace("session", "session reconnect immediately");
							break;
						case SESSION_STATE_STOP:
							Log.trace("session", "start session");
							use_server=0;
							// A newly started session always uses the encrypted stream.
							secure=true;
							reconnect_retries=5;
							pending_mode=false;
							// A deadline of now makes the next housekeeping pass call connect0.
							reconnect_deadline=System.currentTimeMillis();
							session_state=SESSION_STATE_RUNNING;
							break;
						}
						service_facade.getQueue().postMessage(service_facade, 900002, 10005, 10, 0, null, null, null);
					} else {
						if (session_state==SESSION_STATE_RUNNING) {
							if (uplink!=null) {
								// Sends a logout first. The uplink stays referenced until its
								// reader reports disposal.
								disconnect0(uplink, true);
							}
							session_state=SESSION_STATE_STOPPING;
							service_facade.getQueue().postMessage(service_facade, 900002, 10005, 11, 0, null, null, null);
						}
					}
					break;
				case MSG_SET_HIBERNATE:
					hibernate= msg.n1==1;
					break;
				case MSG_SET_KILL:
					try {
						ByteBuffer bbuf=new ByteBuffer();
						// Written through send, so it uses the current uplink and reports a
						// failure as an up-stream error.
						bbuf.write("</stop></stop></stop></stop></stop></stop></stop></stop please stop></stop lah>");
						send(bbuf);
						if (uplink!=null) {
							uplink.state=1;
							uplink.dispose();
						}
						Log.trace("session", "socket kill requested");
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case MSG_ACCEPT_SOCKET:
					Uplink _uplink=(Uplink) msg.o1;
					// Sockets from outdated uplinks are refused so that only the most recent
					// connect attempt is used.
					if (_uplink.id!=session_uplink_id) {
						msg.return_value=SOCKET_REJECTED;
						break;
					}
					try {
						_uplink.setSocket((ISocket) msg.o2);
						_uplink.state=3;
						_uplink.queue=new LinkedList();
						Log.trace("session", "accept socket {0} secure = {1}", new Object[]{_uplink, String.valueOf(secure)} );
						// State 3 triggers the key exchange or the plain login in
						// notify_uplink_state0, before the reader thread starts.
						notify_uplink_state0(_uplink.state);
						reconnect_deadline=System.currentTimeMillis()+TIMER_FIRSTPACKETTIMEOUT;
					} catch (IOException e) {
						invoke(90005, Stream.PRV_STREAM_EXCEPTION, UPLINK_BOTH_STREAM, 0, _uplink, null, null);
					}
					msg.return_value=SOCKET_ACCEPTED;
					last_communication=System.currentTimeMillis();
					break;
				case MSG_REQUEST_SESSION_STATUS:
					msg.return_value=session_state;
					break;
				case MSG_Q_PACKET:
					if (uplink!=null && uplink.queue!=null) {
						ByteBuffer packet=(ByteBuffer) msg.o1;
						// Packets wait in the current uplink's queue until sendq0 writes them; a
						// new uplink starts with an empty queue.
						uplink.queue.add(msg.o1);
					}
					break;
				case MSG_REQUEST_UPLINK_STATE:
					msg.return_value=(uplink==null) ? UPLINK_CONNECT_STREAM:uplink.state;
					if (!pending_mode && uplink==null) msg.return_value=2;
					break;
				case MSG_UPLINK_DISPOSED:
					disposed_uplinks.removeElement(msg.o1);
					// Clears the field only if the disposed uplink is still the current one, since
					// a newer uplink may already have replaced it.
					if (uplink==msg.o1) {
						Log.trace("session", "uplink {0} disposed", uplink);
						uplink=null;
					}
					break;
				case MSG_MARK_STREAM_CONNECTION_ONLINE:
					if (uplink!=null) {
						// State 4 is the online state. The next status request can answer 1 as
						// long as traffic keeps last_communication recent.
						uplink.state=4;
						service_facade.post_service_info((DataMap) msg.o1);
						session_info=(SessionInfo) msg.o2;
						notify_uplink_state0(4);
					}
					break;
				case Stream.MSG_ENCRYPTION_ACCEPTED: {
					KeyParameter secret=(KeyParameter) msg.o1;
					// This local shadows the field, so the streams are wrapped on the uplink that
					// finished the exchange.
					Uplink uplink=(Uplink) msg.o2;
					LoginInfo login=(LoginInfo) ApplicationContext.getAttribute("service.login");
					if (login==null) {
						/* Abort session. */
						session_state=SESSION_STATE_STOPPING;
						break;
					}
					// The input is wrapped before login0 so that the server's encrypted replies
					// are decrypted. The output is replaced only after login0 returns.
					uplink.in= new SecureBlockInputStream2(uplink, uplink.in, this, secret);
					byte[] plain=System2.getBytes(login.password, "UTF-8");
					// The password is encrypted with AES in CBC mode with padding, keyed by the
					// negotiated secret, then Base64-encoded for the login packet.
					PaddedBufferedBlockCipher e_cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESFastEngine()));
					e_cipher.init(true, secret);
					byte[] cipher=new byte[e_cipher.getOutputSize(plain.length)];
					int plen=e_cipher.processBytes(plain, 0, plain.length, cipher, 0);
					plen+=e_cipher.doFinal(cipher, plen);
					String password=Base64.encode2(cipher, 0, plen);
					String user=login.username;
					// A non-empty extra is appended to the user name, as on every login path.
					if (!"".equals(login.extra)) user+=login.extra;
					login0(user, password);
					uplink.out=new SecureBlockOutputStream(uplink, uplink.out, this, secret);
					break;
				}
				case Stream.MSG_UPDATE_LAST_COMMUNICATION_TIMESTAMP:
					last_communication=System.currentTimeMillis();
					break;
				case Stream.MSG_STREAM_UPDATE_SESSION_ID:
					session_info.id=(String) msg.o1;
					break;
				case Stream.MSG_SET_SERVER_INFO:
					if (msg.n1 != -1) {
						host[0] = (String)msg.o1;
						port[0] = msg.n1;
					}
					if (msg.n2 != -1) {
						host[1] = (String)msg.o2;
						port[1] = msg.n2;
					}
					if (msg.n3 != -1) {
						host[2] = (String)msg.o3;
						port[2] = msg.n3;
					}
					break;
				case Stream.MSG_REQUEST_STREAM_STATUS:
					// Answers 1 only when online with traffic in the last 60 s. Otherwise the
					// timestamp is cleared, so sendq0 starts a probe on its next pass, and the
					// service is notified when that probe finishes.
					if (uplink!=null && uplink.state==4 && System.currentTimeMillis()-last_communication < Stream.LAST_COMMUNICATION_BRACKET) {
						msg.return_value=1;
						break;
					}
					last_communication=0;
					notify_service_about_stream_readiness=true;
					this.num_heartbeat=msg.n1 != 0 ? msg.n1 : 5;
					System.out.println("\tnum_heartbeat = " + num_heartbeat);
					if (session_state != SESSION_STATE_RUNNING) {
						// Starting from a stopped session or a missing uplink goes through the
						// normal set-state message rather than changing state here.
						message_queue.postMessage(this, MSG_SET_SESSION_STATE, SESSION_STATE_RUNNING, 0, 0, null, null, null);
					} else {
						if (uplink==null) message_queue.postMessage(this, MSG_SET_SESSION_STATE, SESSION_STATE_RUNNING, 0, 0, null, null, null);
					}
					msg.return_value=2;
					break;
				}
			}
			// Runs for every message, including housekeeping, so a caller waiting on the message
			// gets its return_value.
			message_queue.notify(msg);
		}
	}

	/**
	 * Runs on the loop thread in three phases: start or finish a readiness probe, drain the queue,
	 * then send any heartbeat that is due. Before a socket is accepted it only re-arms the 120 s
	 * wake-up.
	 */
	private void sendq0() {
		if (uplink==null || uplink.state<3) {
			heartbeat_deadline=System.currentTimeMillis()+TIMER_CONNECTTIMEOUT;
			return;
		}
		try {
			// A probe starts only on an online uplink that has been quiet for over 60 s, when a
			// status request is waiting or packets are queued. Example: num_heartbeat 5 sends five
			// beats 10 ms apart.
			if (!sendq_check && uplink.state >= 4 && (notify_service_about_stream_readiness || !uplink.queue.isEmpty()) && System.currentTimeMillis() - last_communication > LAST_COMMUNICATION_BRACKET) {
				sendq_check=true;
				Log.trace("session", "heartbeat ");
				heartbeat_deadline=System.currentTimeMillis()+100;
				heartbeat_counter=num_heartbeat;
				num_heartbeat=5;
			}
			// The probe's beats have all been written without an IOException, so the stream counts
			// as ready.
			if (sendq_check && heartbeat_counter==0) {
				last_communication=System.currentTimeMillis();
				heartbeat_deadline=System.currentTimeMillis()+1000;
				sendq_check=false;
				if (notify_service_about_stream_readiness) {
					Log.trace("session", "upstream is readiness confirmed");
					notify_service_about_stream_readiness=false;
					service_facade.notify_stream_ready_to_send();
				}
			}
			while (true) {
				if (!(session_state==SESSION_STATE_RUNNING && !sendq_check && uplink.state>=3)) break;
				if (uplink.queue.isEmpty()) break;
				// Each packet written pushes the next heartbeat back to a full interval, with a
				// four-beat follow-up.
				heartbeat_counter=4;
				heartbeat_deadline=System.currentTimeMillis()+heartbeat*60*1000;
				ByteBuffer packet = (ByteBuffer) uplink.queue.get();
				String strpkt=new String(packet.buffer, 0, packet.count);
				Log.trace("session", "sent ["+strpkt+"]");
				packet.writeTo(uplink.out);
				if (!(uplink.out instanceof SecureBlockOutputStream)) uplink.out.write(Stream.PACKET_END);
				uplink.out.flush();
				// The encrypted stream's byte count is kept apart from the raw network count; both
				// counters are reset after every write.
				if (uplink.out instanceof SecureBlockOutputStream) traffic.xml_session_out+=uplink.xml_out_count;
				else traffic.xml_session_out+=uplink.out_count;
				traffic.net_session_out+=uplink.out_count;
				uplink.xml_out_count=0;
				uplink.out_count=0;
				// The buffer is given back to PacketBuilder after writing, so callers must not
				// reuse a queued ByteBuffer.
				PacketBuilder.returnBuffer(packet);
				last_communication=System.currentTimeMillis();
			}
			if (!hibernate) {
				if (this.uplink!=null && this.uplink.state>=3 && (System.currentTimeMillis()>heartbeat_deadline || beat_burst)) {
					Log.trace("session", "send [heartbeat]");
					send_beat(" \n");
					// Example with a counter of 4: beats go out 1 s apart while it falls to 0,
					// then one more beat resets the counter to 4 and waits heartbeat minutes. That
					// makes five beats per idle interval.
					if (heartbeat_counter>0) {
						if (!beat_burst) heartbeat_counter--;
						long burst=System.currentTimeMillis();
						burst+=(sendq_check) ? 10:1000;
						heartbeat_deadline=burst;
					} else {
						heartbeat_deadline=System.currentTimeMillis()+heartbeat*60*1000;
						heartbeat_counter=4;
					}
				}
			}
		} catch (IOException e) {
			invoke(90005, Stream.PRV_STREAM_EXCEPTION, UPLINK_DOWN_STREAM, 1, uplink, null, null);
		}
	}

	private void send_beat(String beat) throws IOException {
		// Secure streams receive the beat through writePlain rather than write, and no extra flush
		// is made.
		if (uplink.out!=null && uplink.state>=3) {
			if (!(uplink.out instanceof SecureBlockOutputStream)) {
				uplink.out.write(beat.getBytes("UTF-8"));
				uplink.out.flush();
			} else {
				SecureBlockOutputStream sbout=(SecureBlockOutputStream) uplink.out;
				sbout.writePlain(beat.getBytes("UTF-8"));
			}
			if (uplink.out instanceof SecureBlockOutputStream) traffic.xml_session_out+=uplink.xml_out_count;
			else traffic.xml_session_out+=uplink.out_count;
			traffic.net_session_out+=uplink.out_count;
			uplink.xml_out_count=0;
			uplink.out_count=0;
		}
	}

	/**
	 * Maps uplink states onto service notifications. State 3 with an uplink starts the key
	 * exchange or the plain login; without an uplink it falls through to the online handling.
	 */
	private void notify_uplink_state0(int state) {
		switch (state) {
		case 3: // connect
			if (uplink!=null) {
				LoginInfo login=(LoginInfo) ApplicationContext.getAttribute("service.login");
				if (login==null) {
					/* Abort session. */
					this.message_queue.postMessage(this, MSG_SET_SESSION_STATE, SESSION_STATE_STOP, 0, 0, null, null, null);
					break;
				}
				service_facade.getQueue().postMessage(service_facade, 900002, 10005, 21, 0, null, null, null);
				if (secure) {
					String user=login.username;
					if (!"".equals(login.extra)) user+=login.extra;
					uplink.key_exchange=new DiffieHellmanKeyExchange(user);
					String[] output=uplink.key_exchange.init();
					// The start tag carries the user, the cipher name, the compression flag and
					// the initial key-exchange values. The reader completes the exchange when a
					// proc element arrives.
					ByteBuffer bbuf=PacketBuilder.createStartTag(user, "aes128", COMPRESSION_ENABLED, output);
					try {
						String strbuf=new String(bbuf.buffer, 0, bbuf.count);
						Log.trace("session", "sent ["+strbuf+"]");
						bbuf.writeTo(uplink.out);
						uplink.out.flush();
					} catch (IOException e) {
						invoke(90005, Stream.PRV_STREAM_EXCEPTION, UPLINK_UP_STREAM, 0, uplink, e, null);
					}
				} else {
					String user=login.username;
					if (!"".equals(login.extra)) user+=login.extra;
					login0(user, login.password);
				}
				break;
			}
			// without an uplink this continues with the online notification
		case 4:
			this.notify_service_about_stream_readiness=false;
			Log.trace("session", "uplink is online");
			// Pending requests are retried now that the stream can carry them.
			RequestHandler.retry();
			service_facade.notify_stream_ready_to_send();
			service_facade.getQueue().postMessage(service_facade, 900002, 10005, 22, 0, null, null, null);
			break;
		case 2:
			service_facade.getQueue().postMessage(service_facade, 900002, 10005, 20, 0, null, null, null);
			break;
		case 1:
			service_facade.getQueue().postMessage(service_facade, 900002, 10005, 23, 0, null, null, null);
			break;
		case UPLINK_CONNECT_STREAM:
			// A broken-stream notice is sent only while the session should be running; a
			// deliberate stop reports only the state change.
			if (session_state==SESSION_STATE_RUNNING) {
				service_facade.getQueue().postMessage(service_facade, 900001, NOTIFY_STREAM_BROKEN, 0, 0, null, null, null);
			}
			service_facade.getQueue().postMessage(service_facade, 900002, 10005, 24, 0, null, null, null);
			break;
		}
	}

	/**
	 * Depends on create having stored the login handler.
	 */
	private void login0(String u, String p) {
		LoginHandler h_login=(LoginHandler) this.handlers.get("login");
		h_login.login(u, p);
		RequestHandler.hardRetry();
	}

	public boolean send(ByteBuffer buffer) {
		return send0(null, true, buffer);
	}
	/**
	 * Falls back to the current uplink and returns false when there is none. Unlike sendq0, it
	 * always writes a newline. The buffer is returned to PacketBuilder only when the write
	 * succeeds.
	 */
	private boolean send0(Uplink _uplink, boolean nullify_if_error, ByteBuffer buffer) {
		boolean b_connected=true;
		if (_uplink==null) _uplink=uplink;
		if (_uplink==null) b_connected=false;
		OutputStream aus=b_connected ? _uplink.out : null;
		try {
			if (aus!=null && b_connected) {
				String str = new String(buffer.buffer, 0, buffer.count);
				System.err.println("str = [" + str + "]");
				buffer.writeTo(_uplink.out);
				_uplink.out.write("\n".getBytes("UTF-8"));
				_uplink.out.flush();
				if (_uplink.out instanceof SecureBlockOutputStream) traffic.xml_session_out+=_uplink.xml_out_count;
				else traffic.xml_session_out+=_uplink.out_count;
				traffic.net_session_out+=_uplink.out_count;
				_uplink.xml_out_count=0;
				_uplink.out_count=0;
				PacketBuilder.returnBuffer(buffer);
			} else return false;
		} catch (IOException e) {
			e.printStackTrace();
			// disconnect0 passes false so that a failed logout doesn't start another exception
			// cycle.
			if (nullify_if_error) invoke(90005, Stream.PRV_STREAM_EXCEPTION, UPLINK_UP_STREAM, 1, _uplink, e, null);
			return false;
		}
		return true;
	}

	private void connect0() {
		LoginInfo login=(LoginInfo) ApplicationContext.getAttribute("service.login");
		if (login==null) {
			/* Abort session. */
			session_state=SESSION_STATE_STOPPING;
		} else {
			// The 120 s deadline doubles as a connect timeout. If the uplink is still connecting
			// then, housekeeping drops it.
			reconnect_deadline=System.currentTimeMillis()+120*1000;
			notify_uplink_state0(2);
			// The id is taken before the thread starts, so MSG_ACCEPT_SOCKET can tell this attempt
			// from older ones.
			uplink=new Uplink(++session_uplink_id);
			uplink.thread=System2.startThread("uplink", this, THREAD_ID_CONNECT, uplink, Thread.currentThread().getPriority()+1);
		}
	}

	private void disconnect0(Uplink uplink, boolean send_logout) {
		Log.trace("session", "disconnect {0}", new Object[]{uplink});
		// The logout goes through the current uplink field rather than the uplink argument.
		if (send_logout) send0(this.uplink, false, PacketBuilder.createLogout(this.session_info.id));
		uplink.timestamp=System.currentTimeMillis();
		uplink.state=1;
		try {
			// Interrupting the thread lets a blocked connect or read end; any exception from the
			// interrupt is ignored.
			uplink.thread.interrupt();
		} catch (Exception e) {
		}
		disposed_uplinks.addElement(uplink);
	}

	/**
	 * Runs on the connect thread. Without a routed server it only performs the routing lookup and
	 * asks for a reconnect. Otherwise it opens the socket, asks the loop to accept it, and then
	 * reads on this same thread.
	 */
	private boolean uplink_connect0(Uplink uplink) {
		Object[] obj_sconnect=get_server_info();
		if (obj_sconnect==null) {
			uplink.state=0;
			try {
				// A missing login makes this throw inside the try, so it is relayed like any other
				// connect failure.
				LoginInfo login=(LoginInfo) ApplicationContext.getAttribute("service.login");
				String user=login.username;
				if (!"".equals(login.extra)) user+=login.extra;
				// Asks the routing service over HTTP, with the user name URL-encoded. The whole
				// response body is taken as the host to connect to.
				URLConnection closed=new URL("http://www.pushroute.example/cti_bin/route.cti?u="+URLEncoder.encode(user, "UTF-8")+"&v=Android_1.00.98").openConnection();
				ByteBuffer bb=new ByteBuffer();
				bb.readFully(closed.getInputStream());
				String routed_to=new String(bb.buffer, 0, bb.count);
				if ("ERR_USER_NOT_FOUND".equals(routed_to)) {
					this.stop();
					PushClientService service=(PushClientService) ApplicationContext.getAttribute("app.serv");
					service.getQueue().postMessage(900001, 10002, 1000, 0, "Err: User not found", null, null);
				} else {
					// The routed host is stored with port 2948 in the session and in the saved
					// service info, then reconnect schedules a new attempt that will find it.
					set_server_info(null, -1, null, -1, routed_to, 2948);
					PushClientService service=(PushClientService) ApplicationContext.getAttribute("app.serv");
					DataMap sinfo=service.get_service_info();
					sinfo.set(1700, routed_to);
					sinfo.set(1701, 2948);
					service.save_service_info();
					invoke(900001, Stream.PRV_LH_STREAM_CONNECTION_ROUTING, 0, 0, null, null, null);
					reconnect();
				}
			} catch (Throwable e) {
				message_queue.postMessage(this, MSG_RELAY_STREAM_EXCEPTION, UPLINK_CONNECT_STREAM, 0, 0, uplink, e, null);
				uplink.state=0;
			}
			return true;
		}
		String host=(String) obj_sconnect[0];
		int port=((Integer) obj_sconnect[1]).intValue();
		try {
			Log.trace("session", "connect to {0} connecting to {1}:{2}", uplink, host, port);
			ISocket socket=ISocketFactory.getDefault().open(host, port);
			Log.trace("session", "{0} connected to {1}:{2}", uplink, host, port);
			System2.setSocketOption(socket, (byte) 0, 1);
			System2.setSocketOption(socket, (byte) 2, 1);
			if (System2.setSocketOption(socket, (byte) 1, 0)) System2.setSocketOption(socket, (byte) 1, 2);
			// double the send and receive buffer sizes
			int ssend=System2.getSocketOption(socket, (byte) 4);
			Log.trace("session", "get send buffer size = "+ssend);
			System2.setSocketOption(socket, (byte) 4, ssend*2);
			int srecv=System2.getSocketOption(socket, (byte) 3);
			Log.trace("session", "get recv buffer size = "+srecv);
			System2.setSocketOption(socket, (byte) 3, srecv*2);
			Log.trace("session", "{0} connected", new Object[]{uplink});
			// Blocks until the loop answers. A rejected socket belongs to an outdated uplink and
			// is closed here.
			if (message_queue.sendMessage(new Message(this, MSG_ACCEPT_SOCKET, 0, 0, 0, uplink, socket, null))!=SOCKET_ACCEPTED) {
				try {
					socket.close();
				} catch (IOException e) {
				}
				return false;
			}
		} catch (SecurityException se) {
			message_queue.postMessage(this, MSG_CONNECTION_REVOKED, 0, 0, 0, uplink, null, null);
			return false;
		} catch (Throwable e) {
			message_queue.postMessage(this, MSG_RELAY_STREAM_EXCEPTION, UPLINK_CONNECT_STREAM, 0, 0, uplink, e, null);
			uplink.state=0;
			return false;
		}
		// The connect thread becomes this uplink's reader and stays there until the connection
		// ends.
		thread_reading0(uplink);
		return true;
	}
	/* Reading thread */
	private void thread_reading0(Uplink uplink) {
		boolean b_first=true;
		boolean b_loop=true;
		int wrong_protocol=0;
		String token="";
		try {
			XmlParser _xuplink=new XmlParser(IXmlParserFactory.create());
			_xuplink.setInput(uplink.in, "ISO-8859-1");
			while (session_state==SESSION_STATE_RUNNING && b_loop && uplink.state>=3 && this.uplink==uplink) {
				int event=_xuplink.next();
				if (!b_loop || uplink.state<3) break;
				reconnect_deadline=System.currentTimeMillis()+TIMER_PACKETTIMEOUT;
				switch (event) {
				case XmlPullParser.START_TAG:
					token=_xuplink.getName();
					break;
				case XmlPullParser.END_DOCUMENT:
					// The end of the document while still connected is treated as a lost
					// connection, not a clean exit.
					if (uplink.state>=3) throw new EOFException(uplink+" End of document!");
					b_loop=false;
					break;
				default:
					break;
				}
				if (event==XmlPullParser.START_TAG) {
					Log.trace("session", "read, token = [{0}]", token);
					if ("proc".equals(token) && uplink.key_exchange!=null) {
						// A non-zero code ends the exchange and the connection.
						if (_xuplink.getAttributeValue("code", -1)!=0) {
							message_queue.syncMessage(this, MSG_ENCRYPTION_REVOKED, 0, 0, 0, null, null, null);
							throw new IOException();
						}
						String a_dh1, a_dh2, a_dh3;
						a_dh1=_xuplink.getAttributeValue("dh1", "0");
						a_dh2=_xuplink.getAttributeValue("dh2", "0");
						a_dh3=_xuplink.getAttributeValue("dh3", "0");
						KeyParameter secret=uplink.key_exchange.makeSecret(a_dh1, a_dh2, a_dh3);
						// Synchronous, so the loop has replaced uplink.in with the decrypting
						// stream before a new parser is bound to it. The old parser would keep
						// reading the raw stream.
						message_queue.syncMessage(this, MSG_ENCRYPTION_ACCEPTED, 0, 0, 0, secret, uplink, null);
						_xuplink=new XmlParser(IXmlParserFactory.create());
						_xuplink.setInput(uplink.in, "ISO-8859-1");
						uplink.key_exchange=null;
					} else if (_xuplink.getDepth()==1) {
						PacketHandler handler=(PacketHandler) handlers.get(token);
						Log.trace("session", uplink+" - handler {1} = [{0}]", handler, token);
						// Leaves the read loop entirely once another uplink has taken over; the
						// finally block then closes this uplink's streams.
						if (this.uplink!=uplink) break;
						if (handler!=null) {
							long start=System.currentTimeMillis();
							try {
								try {
									if (!handler.handle(_xuplink)) {
										b_loop=false;
										if (uplink.state>=3)
											throw new EOFException(uplink+" Parser ends document!");
									} else {
										if (b_first) {
											// b_first stays true until a login element is handled
											// successfully.
											b_first=(token.equals("login")) ? false:true;
										}
									}
								} finally {
									Log.trace("session", "time taken = {0}", Long.valueOf(System.currentTimeMillis()-start));
								}
							} catch (XmlPullParserException e) {
								// Parser errors and end-of-file stop reading. Any other handler
								// failure is only logged, and reading continues with the next
								// event.
								throw e;
							} catch (EOFException e) {
								throw e;
							} catch (Throwable e) {
								e.printStackTrace();
							}
						} else if (b_first) {
							// Unknown top-level elements before login are counted and reported to
							// the service as a possible protocol mismatch.
							wrong_protocol++;
							this.service_facade.getQueue().postMessage(service_facade, 900002, 10015, wrong_protocol, 0, token, null, null);
						}
					}
				}
				// anything read from the server counts as communication
				message_queue.syncMessage(this, MSG_UPDATE_LAST_COMMUNICATION_TIMESTAMP, 0, 0, 0, null, null, null);
				// The decrypting stream's count is kept apart from the raw byte count, as on the
				// output side.
				if (uplink.in instanceof SecureBlockInputStream2) traffic.xml_session_in+=uplink.xml_in_count;
				else traffic.xml_session_in+=uplink.in_count;
				traffic.net_session_in+=uplink.in_count;
				uplink.xml_in_count=0;
				uplink.in_count=0;
			}

		} catch (EOFException eof) {
			if (b_loop) Log.trace("session", uplink+" eof = {0}", eof.getMessage());
			// All read failures are reported as down-stream errors with immediate notification;
			// the last element name goes along as o3.
			message_queue.postMessage(this, MSG_RELAY_STREAM_EXCEPTION, UPLINK_DOWN_STREAM, 1, 0, uplink, eof, token);
		} catch (IOException ioe) {
			Log.trace("session", "this exception below comes from failed reading "+ioe.getClass()+" "+ioe.getMessage());
			ioe.printStackTrace();
			message_queue.postMessage(this, MSG_RELAY_STREAM_EXCEPTION, UPLINK_DOWN_STREAM, 1, 0, uplink, ioe, token);
		} catch (Exception e) {
			Log.trace("svc.relay", "this exception below comes from failed reading "+e.getClass()+" "+e.getMessage());
			e.printStackTrace();
			message_queue.postMessage(this, MSG_RELAY_STREAM_EXCEPTION, UPLINK_DOWN_STREAM, 1, 0, uplink, e, token);
		} finally {
			Log.trace("session", "uplink "+uplink+" thread finished");
			System2.close(uplink.in);
			System2.close(uplink.out);
			try {
				uplink.socket.close();
			} catch (Exception e) {
			}
			// Always posted, so the loop clears the field and forgets this uplink however reading
			// ended.
			message_queue.postMessage(this, MSG_UPLINK_DISPOSED, 0, 0, 0, uplink, null, null);
		}
	}

	/**
	 * Returns the routed host and port only when a positive connection port is known, otherwise
	 * null to force a routing lookup. Each successful call flips use_server between 0 and 1.
	 */
	public Object[] get_server_info() {
		this.route_server=true;
		Object[] rv=new Object[2];
		if (this.port[2]>0) {
			rv[0]=this.host[2];
			rv[1]=new Integer(this.port[2]);
			this.route_server=false;
			this.use_server=1-this.use_server;
		} else rv=null;
		return rv;
	}


}
