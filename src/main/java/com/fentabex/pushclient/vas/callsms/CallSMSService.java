/*
 * Sends call, SMS, direct-call and call-forward requests to a server and turns the replies into
 * stored history items and listener callbacks. The public request_* methods fill a Request with an
 * int params array (type, n1_cpr, mode) and an Object params_o array (uuid, numbers, text, id, …),
 * register it with RequestHandler, and call send(). Replies come back through handle(), which
 * looks the request up by id, removes it and passes it to one process_* method. History sync runs
 * as SyncTasks whose inbound step sends a cpq query, and process_cpq stores the returned items and
 * the new sync id. Some state passes between steps through ApplicationContext attributes keyed by
 * id plus a numeric suffix, and through delivery_reports.
 */
package com.fentabex.pushclient.vas.callsms;

import android.util.Log;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.SystemSpace;
import com.fentabex.pushclient.cli.HttpRequestHandler;
import com.fentabex.pushclient.data.DataItem;
import com.fentabex.pushclient.data.DataService;
import com.fentabex.pushclient.notify.NotifyService;
import com.fentabex.pushclient.packet.PacketBuilder;
import com.fentabex.pushclient.packet.PacketHelpers;
import com.fentabex.pushclient.request.Request;
import com.fentabex.pushclient.request.RequestInteractor;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.pushclient.service.RequestHandler;
import com.fentabex.pushclient.sync.SyncHandler;
import com.fentabex.pushclient.sync.SyncManager;
import com.fentabex.pushclient.sync.SyncTask;
import com.fentabex.pushclient.vas.points.AccountPointService;
import com.fentabex.pushclient.xml.XmlParser;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.FastMap;
import com.syvino.mobile.util.String2;
import com.syvino.mobile.util.UUID;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Registered under CONTEXT at construction, so other code can reach the single instance through
 * ApplicationContext.
 */
public class CallSMSService extends SyncHandler
{
	public static final String CONTEXT = "handler.callsms";
	public static final int TYPE_CALL = 2;
	public static final int TYPE_SMS = 3;
	public static final int TYPE_DCALL = 11;
	public static final int TYPE_CALLFORWARD = 12;
	
	/**
	 * Indexed by call type: 2 maps to 5, 3 to 6, 11 to 9 and 12 to 10, which are the data ids the
	 * constructor installs the processor for; other indexes give 0.
	 */
	public static final int TYPE_TO_DATA_PROCESS[] = new int[] { 0, 0, 5, 6, 0, 0, 0, 0, 0, 0, 0, 9, 10 };
	/**
	 * Indexed by call type and used only by create_cpq; the listed types map to themselves, the
	 * rest to 0.
	 */
	public static final int TYPE_TO_SERVER[] = new int[] { 0, 0, 2, 3, 0, 0, 0, 0, 0, 0, 0, 11, 12 };
	/**
	 * Used at once as the request type, its approved message and its timeout message.
	 */
	public static final int CPQ = 10;
	public static final int REQUEST_CPQ_APPROVED = 10;
	
	/**
	 * Request types and messages for the packet path (CPR) and the direct-call path (DC); send()
	 * switches on the type and the *_APPROVED value goes to the Request constructor.
	 */
	private static final int CPR = 1000;
	private static final int CPR_APPROVED = 1001;
	private static final int CPR_TIMEOUT = 1002;
	
	private static final int DC = 2000;
	private static final int DC_APPROVED = 2001;
	private static final int DC_TIMEOUT = 2002;
	
	/**
	 * Set by handle() when an error reply arrives for a CPR or DC request; while true, send() uses
	 * the push stream instead of HTTP, and send() clears it at its end so only that one retry
	 * takes the push route.
	 */
	private boolean mHttpRevoked = false;
	
	/**
	 * Maps the hashCode of a request uuid string to the display name (or number when the name is
	 * empty) of the party called, so process_spu can name it in a notification.
	 */
	public FastMap delivery_reports = new FastMap();
	
	protected String[] getTags()
	{
		// Element names this handler declares; handle() also answers "response" and "error".
		return new String[] { "cpr", "spu", "cpq" };
	}
	
	public CallSMSService()
	{
		// One processor serves all four data ids that TYPE_TO_DATA_PROCESS can produce.
		CallSMSDataProcessor processor = new CallSMSDataProcessor();
		DataService data_service = (DataService) ApplicationContext.getAttribute("service.data");
		data_service.install(9, processor);
		data_service.install(5, processor);
		data_service.install(6, processor);
		data_service.install(10, processor);
		
		ApplicationContext.setAttribute(CONTEXT, this);
	}
	
	public void clear()
	{
		DataMap map = new DataMap();
		// Overwrites slot 11 with an empty map, so get() then returns its "" defaults.
		SystemSpace.save(11, map);
	}
	
	public String[] get()
	{
		DataMap map = new DataMap();
		SystemSpace.load(11, map);
		// Returns {tel, prefix} from keys 100 and 101, each "" when nothing was stored.
		return new String[]{map.get(100, ""), map.get(101, "")};
	}
	
	public void save(String tel, int prefix)
	{
		DataMap map = new DataMap();
		map.set(100, tel);
		// The prefix is stored as an int but get() reads it back as a String.
		map.set(101, prefix);
		
		SystemSpace.save(11, map);
	}
	
	public void install(PushClientService service)
	{
		service.add_listener(this);
	}
	
	public RequestInteractor request_send_sms(IDispatchable listener, int msg, int n1_cpr, 
		CallSMSNumber orig, CallSMSNumber dest, String text)
	{
		return request_cpr(listener, msg, n1_cpr, TYPE_SMS, orig, dest, null, text, 0, null);
	}
	
	public RequestInteractor request_send_sms(IDispatchable listener, int msg, int n1_cpr, 
			CallSMSNumber orig, CallSMSNumber dest, String text, Object user)
		{
			return request_cpr(listener, msg, n1_cpr, TYPE_SMS, orig, dest, null, text, 0, user);
		}
	
	public RequestInteractor request_check_sms(IDispatchable listener, int msg, int n1_cpr, CallSMSNumber orig, CallSMSNumber dest, String text)
	{
		// Mode 1 marks a check request, which send() writes as rm="C".
		return request_cpr(listener, msg, n1_cpr, TYPE_SMS, orig, dest, null, text, 1, null);
	}
	
	public RequestInteractor request_make_dcall(IDispatchable listener, int msg, 
			int n1_cpr, String local_country, String localNumber, CallSMSNumber orig, 
			CallSMSNumber dest, String id, boolean needRecordCall)
	{
		// Record mode 3 becomes rec="1" in the HTTP form built by the DC branch of send().
		return request_cpr(listener, msg, n1_cpr, TYPE_DCALL,
				local_country, localNumber, orig, dest, id, "", needRecordCall ? 3 : 0, null);
	}
	
	public RequestInteractor request_make_callforward(IDispatchable listener, int msg,
			int n1_cpr, CallSMSNumber forwardingNumber, CallSMSNumber routeTo, boolean needRecordCall)
	{
		// The recording flag travels in the text slot as "1" or "0", so it ends up in the msg
		// attribute of the packet; mode 0 adds no rm attribute.
		return request_cpr(listener, msg, n1_cpr, TYPE_CALLFORWARD,
				forwardingNumber, routeTo, "", needRecordCall ? "1" : "0", 0, null);
	}
	
	public RequestInteractor request_subscribe_callforward(IDispatchable listener, int msg, int n1_cpr)
	{
		// check_only 2 sends the request in subscribe mode ("R")
		return request_cpr(listener, msg, n1_cpr, TYPE_CALLFORWARD, null, null, "", "", 2, null);
	}
	
	public RequestInteractor request_make_call(IDispatchable listener, int msg, 
			int n1_cpr, CallSMSNumber orig, CallSMSNumber dest, String id, boolean needRecordCall)
	{
		// Mode 3 is written as rm="D" by the CPR branch of send().
		return request_cpr(listener, msg, n1_cpr, TYPE_CALL, orig, dest, id, "", needRecordCall ? 3 : 0, null);
	}
	
	public RequestInteractor request_check_call(IDispatchable listener, int msg, int n1_cpr, CallSMSNumber orig, CallSMSNumber dest)
	{
		return request_cpr(listener, msg, n1_cpr, TYPE_CALL, orig, dest, null, "", 1, null);
	}
	
	public RequestInteractor request_check_dcall(IDispatchable listener, int msg, int n1_cpr, CallSMSNumber orig, CallSMSNumber dest)
	{
		return request_cpr(listener, msg, n1_cpr, TYPE_DCALL, orig, dest, null, "", 1, null);
	}
	
	public RequestInteractor request_check_call_forward(IDispatchable listener, int msg, int n1_cpr, CallSMSNumber orig, CallSMSNumber dest)
	{
		return request_cpr(listener, msg, n1_cpr, TYPE_CALLFORWARD, orig, dest, null, "", 1, null);
	}
	
	/**
	 * The direct-call variant. It is built as a DC request, so send() posts the Hashtable form to
	 * URL 1162. params_o extends the CPR layout with local_number at 5 and local_country at 6,
	 * which process_dcpr reads back.
	 */
	private RequestInteractor request_cpr(IDispatchable listener, int msg, int n1_cpr, int type, 
			String local_country, String local_number, CallSMSNumber orig, CallSMSNumber dest, String id, String text, 
			int check_only, Object user)
	{
		// Whichever overload builds it, the request timeout is 120000 ms (two minutes) and the
		// request is prioritized and interactive.
		System.out.println(new Date() + " cpr requested");
		String2 uuid = new String2(UUID.create().toString());
		Request request = new Request(this, DC_APPROVED);
		request.type = DC;
		request.timeout_msg = DC_TIMEOUT;
		request.request_timeout = 120000;
		request.user = user;
		request.prioritize = true;
		request.interactive();
		request.listener = listener;
		request.msg = msg;
		// params[2] carries the mode: 0 plain, 1 check, 2 subscribe, 3 record.
		request.params = new int[] { type, n1_cpr, check_only};
		request.params_o = new Object[] {uuid, orig, dest, text, id, local_number, local_country};
		// Registered before sending so a reply that arrives at once can still be found by its id
		// in handle().
		RequestHandler.set(request);
		send(request);
		return request.interactor;
	}
	
	private RequestInteractor request_cpr(IDispatchable listener, int msg, int n1_cpr, int type, 
					CallSMSNumber orig, CallSMSNumber dest, String id, String text, int check_only, Object user)
	{
		System.out.println(new Date() + " cpr requested");
		String2 uuid = new String2(UUID.create().toString());
		Request request = new Request(this, CPR_APPROVED);
		request.type = CPR;
		request.timeout_msg = CPR_TIMEOUT;
		request.request_timeout = 120000;
		request.user = user;
		request.prioritize = true;
		request.interactive();
		request.listener = listener;
		request.msg = msg;
		request.params = new int[] { type, n1_cpr, check_only};
		// uuid at index 0 becomes the aid attribute and the key of delivery_reports; index 3 is
		// the message text and 4 the caller id.
		request.params_o = new Object[] {uuid, orig, dest, text, id};
		RequestHandler.set(request);
		send(request);
		return request.interactor;
	}
	
	public void request_history_sync(IDispatchable listener, int msg, int n1_cpr)
	{
		// Queues one inbound task per type, ids 200 to 203, on the high-priority manager and then
		// starts it; the arguments are not used.
		SyncManager manager = (SyncManager) ApplicationContext.getAttribute("sync.manager.high");
		SyncTask task = new SyncTask(this);
		task.direction = 1;
		task.id = 200;
		task.type = TYPE_SMS;
		task.priority = 1;
		manager.add_sync_task(task);
		
		task = new SyncTask(this);
		task.direction = 1;
		task.id = 201;
		task.type = TYPE_CALL;
		task.priority = 1;
		manager.add_sync_task(task);
		
		task = new SyncTask(this);
		task.direction = 1;
		task.id = 202;
		task.type = TYPE_DCALL;
		task.priority = 1;
		manager.add_sync_task(task);

		task = new SyncTask(this);
		task.direction = 1;
		task.id = 203;
		task.type = TYPE_CALLFORWARD;
		task.priority = 1;
		manager.add_sync_task(task);

		manager.start_sync();
	}
	
	public void make_inbound_sync(SyncTask task)
	{
		DataMap map = new DataMap();
		// Slot 10 holds the last sync id per data id; e.g. an SMS task (type 3) reads key 6, and
		// process_cpq writes the new id back under that same key.
		SystemSpace.load(10, map);
		String syncid = map.get(TYPE_TO_DATA_PROCESS[task.type], "");
		
		Request request = new Request(this, CPQ);
		request.type = CPQ;
		request.timeout_msg = CPQ;
		request.request_timeout = 120000;
		// Unlike request_cpr, this request is not marked interactive and a timeout is armed with
		// put_timeout().
		request.put_timeout();
		request.listener = this;
		request.msg = 90005;
		request.params_o = new Object[] { syncid };
		// The task rides in request.user so send() can read its type and process_cpq can call
		// finish() on it.
		request.user = task;
		RequestHandler.set(request);
		
		// Goes through request_approval instead of calling send() directly.
		request_approval(request);
	}
	
	public void send(Request request)
	{
		switch(request.type)
		{
			case CPR:
				System.out.println(new Date() + " cpr approved");
				DataMap service_info = (DataMap) ApplicationContext.getAttribute("service.info");
			// Key 1400 of service.info supplies the pa attribute, "" when unset.
			String pa = service_info.get(1400, "");
			
			CallSMSNumber orig = (CallSMSNumber) request.params_o[1];
			CallSMSNumber term = (CallSMSNumber) request.params_o[2];
			
			// With the five-element array built by request_cpr this takes index 4, the caller id.
			Object account_c = request.params_o.length > 3 ? request.params_o[4] : "";
			
			// Mode 0 leaves rm null, so create_cpr writes no rm attribute.
			String rm = null;
			if (request.params[2] == 1) rm = "C";
			else if (request.params[2] == 2) rm = "R";
			else if (request.params[2] == 3) rm = "D";
			
			ByteBuffer packet;
			// In subscribe mode orig and term are null, so every field but ids and type is sent
			// empty.
			if(rm != null && rm.equals("R")) {
				packet = create_cpr(stream.session_info.id, request.request_id, request.params_o[0].toString(), "", 
						request.params[0], "", "", "", "", "", "", rm);
			} else {
				packet = create_cpr(stream.session_info.id, request.request_id, request.params_o[0].toString(), pa, 
						request.params[0], orig.tel, orig.name, term.tel, term.name, (String) account_c,  (String) request.params_o[3], rm);
			}
			System.out.println("packet = " + new String(packet.buffer, 0 , packet.count));
			
			// Normal route is HTTP to URL 1160; after an error reply the same packet goes over the
			// push stream instead.
			if(mHttpRevoked) {
				// Try to use PUSH channel when HTTP isn't working
				stream.queuePacket(packet);
			} else {
				// Try HTTP first
				PushClientService pcs = (PushClientService) ApplicationContext.getAttribute("app.serv");
		        String url = pcs.get_url(1160);
		        Log.d("CALLMONITOR", "Calling HTTP Locator, URL : " + url);
				HttpRequestHandler locator = (HttpRequestHandler) ApplicationContext.getAttribute(HttpRequestHandler.CONTEXT);
				locator.send(url, this, packet);
			}
				break;
			case DC:
				System.out.println(new Date() + " cpr approved");
				DataMap service_info_dc = (DataMap) ApplicationContext.getAttribute("service.info");
				String pa_dc = service_info_dc.get(1400, "");
				
				CallSMSNumber orig_dc = (CallSMSNumber) request.params_o[1];
				CallSMSNumber term_dc = (CallSMSNumber) request.params_o[2];
				
				// HTTP gets this key/value form while the push route gets the cpr packet below, so
				// the two carry different fields (Did, CallerID, rec only in the form).
				Hashtable packet_dc = new Hashtable();
				packet_dc.put("ref", request.request_id);
				packet_dc.put("asid", this.stream.session_info.id);
				// Index 5 is local_number; index 4 is the id, sent as CallerID.
				packet_dc.put("Did", request.params_o[5]);
				packet_dc.put("ANo", orig_dc.tel);
				packet_dc.put("BNo", term_dc.tel);
				packet_dc.put("bname", term_dc.name);
				packet_dc.put("CallerID", request.params_o[4]);
				packet_dc.put("rec" ,request.params[2] == 3 ? "1" : "0");
				System.out.println("packet = " + packet_dc);
				
				Object account_c_dc = request.params_o.length > 3 ? request.params_o[4] : "";
				
				ByteBuffer packet_dc2 = create_cpr(stream.session_info.id, request.request_id, request.params_o[0].toString(), pa_dc,
						request.params[0], orig_dc.tel, orig_dc.name, term_dc.tel, term_dc.name, (String) account_c_dc,
						(String) request.params_o[3], (request.params[2] == 1) ? "C" : null);
				System.out.println("cpr -> " + new String(packet_dc2.buffer, 0 , packet_dc2.count));
				
				if(mHttpRevoked) {
					// Try to use PUSH channel when HTTP isn't working
					stream.queuePacket(packet_dc2);
				} else {
					// Try HTTP first
					PushClientService pcs = (PushClientService) ApplicationContext.getAttribute("app.serv");
			        String url = pcs.get_url(1162);
			        Log.d("CALLMONITOR", "Calling HTTP Locator, URL : " + url);
					HttpRequestHandler locator = (HttpRequestHandler) ApplicationContext.getAttribute(HttpRequestHandler.CONTEXT);
					locator.send(url, this, packet_dc);
				}
				break;
			case CPQ:
				SyncTask task = (SyncTask) request.user;
				// The task type is mapped through TYPE_TO_SERVER inside create_cpq.
				stream.queuePacket(create_cpq(stream.session_info.id, request.request_id, task.type, (String) request.params_o[0]));
			break;
		}
		
		// Runs after every branch, so an error-triggered retry clears the flag and the next
		// request tries HTTP again.
		mHttpRevoked = false;
	}

	protected boolean handle(XmlParser parser) throws Exception
	{
		String name = parser.getName();
		int notify_success = 0;
		
		Request request = null;
		
		System.out.println("handle() name = " + name);
		
		boolean result = true;
		
		// A direct-call reply keeps its id in "ref" and its status code as the text of its first
		// child element, read with nextTag then nextText.
		if ("response".equals(name)) // Direct call response
		{
			String rid = parser.getAttributeValue("ref", "");
			String return_message = parser.getAttributeValueBase64("rm");
			
			parser.nextTag();
			String statusCode = parser.nextText(); // Status code (0 success)
			
			System.out.println("response ref = " + rid);
			request = RequestHandler.get(rid);
			if (request == null) result = true;
			else
			{
				// Removing and closing before processing means a second reply with the same id
				// finds nothing and is ignored.
				RequestHandler.remove(rid);
				request.close();
				result = process_dcpr(parser, request, statusCode, rid, return_message);
			}
		}
		else if("cpr".equals(name))
		{
			String rid = parser.getAttributeValue("id", "");
			System.out.println("cpr rid = " + rid);
			request = RequestHandler.get(rid);
			if(request == null) result = true;
			else
			{
				RequestHandler.remove(rid);
				request.close();
				result = process_cpr(parser, request);
			}
		}
		else if("cpq".equals(name))
		{
			String rid = parser.getAttributeValue("id", "");
			request = RequestHandler.get(rid);
			if(request == null) result = true;
			else
			{
				RequestHandler.remove(rid);
				request.close();
				result = process_cpq(parser, request);
			}
		}
		else if("spu".equals(name))
		{
			result = process_spu(parser);
		}
		else if ("error".equals(name))
		{
			String rid = parser.getAttributeValue("id", "");
			System.out.println("error rid = " + rid);
			request = RequestHandler.get(rid);
			if(request == null) result = true;
			else
			{
				// The request stays registered, so the reply to the retried send can still be
				// matched; send() routes it through the push stream because the flag is now set.
				if(request.type == CPR || request.type == DC) {
					mHttpRevoked = true;
					send(request);
				} else {
					RequestHandler.remove(rid);
					request.close();
					// Code 100 tells the listener the request failed; n1_cpr is passed back as the
					// second argument.
					request.listener.invoke(request.msg, request.params[1], 
						100, 0, request, "Sorry, application encountered a communication error with server. Please try again..", "");
				}
				result = true;
			}
		}
		else
		{
			result = true;
		}
		
		if (notify_success != 0)
		{
			request.notifySuccess();
		}
		
		return result;
	}
	
	private boolean process_dcpr(XmlParser parser, Request request, String statusCode, String refID, String return_message) throws IOException, XmlPullParserException
	{
		// A missing or non-numeric status gives -1; server success 0 is reported as 1, e.g. "0"
		// becomes 1 and "5" stays 5.
		int return_code = System2.parseInt(statusCode, -1);
		if (return_code == 0) return_code = 1; // Report success as 1
		
		DataItem hi = new DataItem();
		CallSMSNumber from = (CallSMSNumber) request.params_o[1];
		CallSMSNumber to = (CallSMSNumber) request.params_o[2];
		
		// The item uses the same keys as process_cpr, plus 113 for local_number and 112 for
		// local_country.
		hi.set(990099002, request.params_o[0]);
		hi.set(990099001, 1);
		hi.set(102, return_code);
		hi.set(206, request.params[0]);
		hi.set(100, System.currentTimeMillis());
		hi.set(202, System.currentTimeMillis());
		hi.set(105, from.tel);
		hi.set(106, to.tel);
		hi.set(107, to.name);
		hi.set(111, request.params_o[4]);
		hi.set(113, request.params_o[5]);
		hi.set(112, request.params_o[6]);
		hi.set(103, return_message);
		
		// Stored under the request id so that process_cpq, which looks them up by each item's aid,
		// can restore the local country and the original uuid on the synced direct-call item.
		ApplicationContext.setAttribute(refID + "112", request.params_o[6]);
		ApplicationContext.setAttribute(refID + "990099002", request.params_o[0]);
		
		DataService data_service = (DataService) ApplicationContext.getAttribute("service.data");
		// Unlike process_cpr, a direct-call result is stored whatever the return code.
		data_service.add(TYPE_TO_DATA_PROCESS[request.params[0]], hi);
		
		request.listener.invoke(request.msg, request.params[1], return_code, 0, request, "", "");
		
		if(return_code == 0 || return_code == 1)
		{
			// A successful request refreshes the account points when that handler is registered.
			AccountPointService service = (AccountPointService) ApplicationContext.getAttribute("handler.account_point");
			if(service != null) service.request_point_update(null, 0, 0);
		}
		return true;
	}
	
	private boolean process_cpr(XmlParser parser, Request request) throws IOException, XmlPullParserException
	{
		int return_code = parser.getAttributeValue("rc", 0);
		String return_message = parser.getAttributeValueBase64("rm");
		
		// Subscribe replies only reach the listener, with "R" as the last argument; nothing is
		// stored because orig and dest are null in that mode.
		if(request.params[2] == 2) {
			request.listener.invoke(request.msg, request.params[1], return_code, 0, request, return_message, "R");
		} else {
			DataItem hi = new DataItem();
			CallSMSNumber from = (CallSMSNumber) request.params_o[1];
			CallSMSNumber to = (CallSMSNumber) request.params_o[2];
			
			hi.set(990099002, request.params_o[0]);
			hi.set(990099001, 1);
			hi.set(102, return_code);
			hi.set(206, request.params[0]);
			hi.set(100, System.currentTimeMillis());
			hi.set(202, System.currentTimeMillis());
			hi.set(105, from.tel);
			hi.set(108, from.name);
			hi.set(106, to.tel);
			hi.set(107, to.name);
			hi.set(111, request.params_o[4]);
			hi.set(103, return_message);
			
			// The SMS text is also cached under uuid + "208" so process_cpq can use the local text
			// in place of the server's msg for the same item.
			if(request.params[0] == TYPE_SMS) 
			{
				hi.set(208, request.params_o[3]);
				ApplicationContext.setAttribute(request.params_o[0].toString() + "208", request.params_o[3].toString());
			}
			// Return code 20 and every call-forward result are not stored as history; the listener
			// is still told.
			if(return_code != 20 && request.params[0] != CallSMSService.TYPE_CALLFORWARD)
			{
				DataService data_service = (DataService) ApplicationContext.getAttribute("service.data");
				data_service.add(TYPE_TO_DATA_PROCESS[request.params[0]], hi);
			}
			
			request.listener.invoke(request.msg, request.params[1], return_code, 0, request, return_message, from.tel);
			
			if(return_code == 0 || return_code == 1)
			{
				AccountPointService service = (AccountPointService) ApplicationContext.getAttribute("handler.account_point");
				if(service != null) service.request_point_update(null, 0, 0);
			}
		
			// Keyed by the uuid hashCode, matching the lookup by id in process_spu.
			delivery_reports.set(request.params_o[0].toString().intern().hashCode(), "".equals(to.name) ? to.tel : to.name);
		}
		
		return true;
	}
	
	private boolean process_cpq(XmlParser parser, Request request) throws IOException, XmlPullParserException
	{
		System.out.println("CallSMSService.process_cpq()");
		Calendar calendar = (Calendar) ApplicationContext.getAttribute("handler.calendar");
		TimeZone timezone = TimeZone.getDefault();
		
		int type = parser.getAttributeValue("type", 0);
		String syncid = parser.getAttributeValue("syncid", "");
		// Moves past the cpq start tag to the first child element, or to the closing cpq tag when
		// the list is empty.
		parser.next();
		
		FastList list = new FastList();
		boolean loop = true;
		String2 uuid;
		DataItem item;
		long millis;
		String token;
		
		while(loop)
		{
			// Stops at the end tag of cpq (or when the parser has no name), so an empty reply
			// gives an empty list that is still passed to notify.
			if(parser.getName() == null || "cpq".equals(parser.getName()))
			{
				loop = false;
				break;
			}
			
			token = parser.getAttributeValue("aid", "");
			uuid = new String2(token);
			
			item = new DataItem();
			item.set(990099002, uuid);
			// Value 2 here against 1 in process_cpr and process_dcpr separates server-synced items
			// from items created by a local request.
			item.set(990099001, 2);
			item.set(206, type);
			item.set(201, 
					parser.getAttributeValue("pa", ""));
			item.set(105, 
					plus_number(parser.getAttributeValue("a", "")));
			item.set(109, 
					parser.getAttributeValue("ac", ""));
			item.set(108, 
					parser.getAttributeValueBase64("an"));
			item.set(106, 
					plus_number(parser.getAttributeValue("b", "")));
			item.set(110, 
					parser.getAttributeValue("bc", ""));
			item.set(107, 
					parser.getAttributeValueBase64("bn"));
			item.set(111, 
					parser.getAttributeValue("c", ""));
			
			// Timestamps that fail to parse fall back to the current time inside make_time.
			millis = make_time(parser.getAttributeValue("it", ""), calendar, timezone);		
			item.set(100, millis);
			millis = make_time(parser.getAttributeValue("sdt", ""), calendar, timezone);
			item.set(202, millis);
			
			item.set(203, 
					parser.getAttributeValue("dur", ""));
			item.set(204,
					parser.getAttributeValue("tc", ""));
			item.set(205, 
					parser.getAttributeValue("rt", ""));
			item.set(102, 
					parser.getAttributeValue("stat", ""));
			item.set(207, 
					parser.getAttributeValue("p", ""));
			item.set(103, 
					parser.getAttributeValueBase64("rm"));
			item.set(210,
					parser.getAttributeValue("ru", ""));
			item.set(211,
					parser.getAttributeValue("rd", ""));
			item.set(212,
					parser.getAttributeValue("rs", ""));
			item.set(213,
					parser.getAttributeValue("rb", ""));
			
			token = parser.getAttributeValueBase64("msg");
			if(type == TYPE_SMS)
			{
				// The cached text wins over the server's msg and is removed once used, so it is
				// applied to one item only.
				Object sms_msg = ApplicationContext.getAttribute(uuid.toString() + "208");
				if (sms_msg != null)
				{
					token = (String) sms_msg;
					ApplicationContext.setAttribute(uuid.toString() + "208", null);
				}
			}
			item.set(208, token);
			
			if (type == TYPE_DCALL)
			{
				// These attributes were set by process_dcpr under the request id; each is cleared
				// after use.
				Object local_country = ApplicationContext.getAttribute(uuid + "" + 112);
				if (local_country != null)
				{
					item.set(112, (String) local_country);
					ApplicationContext.setAttribute(uuid + "" + 112, null);
				}
				Object stored_uuid = ApplicationContext.getAttribute(uuid + "" + 990099002);
				if (stored_uuid != null)
				{
					System.out.println("process_cpq() stored_uuid = " + (String2) stored_uuid);
					item.set(990099002, (String2) stored_uuid);
					ApplicationContext.setAttribute(uuid + "" + 990099002, null);
				}
			}
			
			item.set(209, 
					parser.getAttributeValue("g", "0"));
			
			// Two nextTag calls step over this child's end tag to the next start tag or to the
			// closing cpq tag.
			parser.nextTag();
			parser.nextTag();
			
			list.addElement(item);
		}
		
		DataService data_service = (DataService) ApplicationContext.getAttribute("service.data");
		// Each reply notifies its type's data id once with the whole list; e.g. a cpq of type 11
		// notifies data id 9.
		data_service.notify(TYPE_TO_DATA_PROCESS[type], list);
		
		DataMap map = new DataMap();
		SystemSpace.load(10, map);
		// The server's syncid is saved for the next make_inbound_sync of the same type.
		map.set(TYPE_TO_DATA_PROCESS[type], syncid);
		SystemSpace.save(10, map);
		
		((SyncTask) request.user).finish();
		
		return true;
	}
	
	private boolean process_spu(XmlParser parser) 
	{
		String rid = parser.getAttributeValue("id", "");
		
		// delete both reads and removes the entry; the name is null when no cpr for this id was
		// seen here.
		String name = (String) delivery_reports.delete(rid.intern().hashCode());
		int stat = parser.getAttributeValue("stat", 0);
		int type = parser.getAttributeValue("type", 0);
		
		// For a call with stat 0 the entry is put back, so a later status update for the same call
		// still finds the name.
		if(type == CallSMSService.TYPE_CALL && stat == 0) {
			delivery_reports.set(rid.intern().hashCode(), name);
		}
		
		if(name != null) {
			NotifyService ns = (NotifyService) ApplicationContext.getAttribute("service.notification");
			ns.notify_text(1, new CallSMSNotification(type, stat, name));
		}
		
		SyncManager manager = (SyncManager) ApplicationContext.getAttribute("sync.manager.high");
		SyncTask task = new SyncTask(this);
		task.direction = 1;
		// SMS updates resync task 200; every other type resyncs task 201 with the update's own
		// type.
		task.id = type == TYPE_SMS ? 200 : 201;//sms:call
		task.type = type;
		task.priority = 1;
		System.out.println("CallSMSService.process_spu start sync");
		manager.add_sync_task(task);
		manager.start_sync();
		
		return true;
	}
	
	public int invoke(int msg, int code, int arg_int2, int arg_int3, Object arg1, Object arg2, Object arg3)
	{
		int result = 0;
		
		switch(msg)
		{
			case 900002:
				// Code 10006 of message 900002 starts a full history sync, unless phone_ccode is
				// "wl", when any of plugin tokens 1, 2, 10 or 11 equals 1.
				if(code == 10006)
				{
					if(!"wl".equals(ApplicationContext.getProperty("phone_ccode", ""))) 
					{
						DataMap plugin_tokens = (DataMap) ApplicationContext.getAttribute("service.info.plugins");
						if(plugin_tokens.get(1, 0) == 1 || plugin_tokens.get(2, 0) == 1 || plugin_tokens.get(10, 0) == 1 || plugin_tokens.get(11, 0) == 1) 
						{
							request_history_sync(null, 0, 0);
						}
					}
				}
				break;
			case 900001:
				break;
			default:
				// Messages other than 900001 and 900002 go to SyncHandler.
				result = super.invoke(msg, code, arg_int2, arg_int3, arg1, arg2, arg3);
		}
		
		return result;
	}
	
	public static ByteBuffer create_cpr(String session_id, String rid, String item_id, String plugin_account, int type, String account_a, String account_an, 
			String account_b, String account_bn, String account_c, String msg, String req_mode)
	{
		ByteBuffer buffer = PacketBuilder.getBuffer();
		buffer.write("<cpr");
		PacketHelpers.writeAttribute(buffer, "sid", session_id);
		PacketHelpers.writeAttribute(buffer, "id", rid);
		PacketHelpers.writeAttribute(buffer, "aid", item_id);
		PacketHelpers.writeAttribute(buffer, "pa", plugin_account);
		PacketHelpers.writeAttribute(buffer, "type", type);
		PacketHelpers.writeAttribute(buffer, "a", account_a);
		PacketHelpers.writeAttribute(buffer, "an", account_an);
		PacketHelpers.writeAttribute(buffer, "b", account_b);
		// Only bn and msg are written as Base64; an, the caller's name, is written as a plain
		// attribute.
		PacketHelpers.writeAttributeBase64(buffer, "bn", account_bn);
		PacketHelpers.writeAttribute(buffer, "c", account_c);
		PacketHelpers.writeAttributeBase64(buffer, "msg", msg);
		// rm is left out when req_mode is null or empty.
		if(System2.notEmpty(req_mode)) PacketHelpers.writeAttribute(buffer, "rm", req_mode);
		buffer.write("/>");
		
		return buffer;
	}
	
	/**
	 * 
	 * @param rid Request ID
	 * @param syncid Latest synchronization ID
	 */
	public static ByteBuffer create_cpq(String session_id, String rid, int type, String syncid)
	{
		System.out.println("CallSMSService.create_cpq() session_id =" + session_id + " ,rid="+rid+" ,type="+type+" ,syncid="+syncid);
		
		ByteBuffer buffer = PacketBuilder.getBuffer();
		buffer.write("<cpq");
		
		PacketHelpers.writeAttribute(buffer, "sid", session_id);
		PacketHelpers.writeAttribute(buffer, "id", rid);
		PacketHelpers.writeAttribute(buffer, "syncid", syncid);
		int typeToServer = type;
		// Types outside the table keep their own value: 3 maps to 3, while 20 throws, is caught
		// and is sent as 20.
		try {
			typeToServer = TYPE_TO_SERVER[type];
		} catch(Exception e) {
		}
		PacketHelpers.writeAttribute(buffer, "type", typeToServer);
		
		buffer.write("/>");
		
		return buffer;
	}
	
	public static String plus_number(String number)
	{
		// Only all-digit numbers without a plus gain one: "12345" becomes "+12345"; "+12345" and
		// "abc" are returned as is.
		if(System2.parseLong(number, -1) == -1 || number.startsWith("+")) return number;
		return "+" + number;
	}

	public static long make_time(String token, Calendar calendar, TimeZone timezone)
	{
		try
		{
			long millis;
			// Reads fixed positions: year at 0-4, month at 5-7, day at 8-10, hour at 11-13, minute
			// at 14-16, second at 17-19; a short or non-numeric token falls to the catch.
			calendar.set(Calendar.YEAR, Integer.parseInt(token.substring(0, 4)));
			calendar.set(Calendar.MONTH, Integer.parseInt(token.substring(5, 7)) - 1);
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(token.substring(8, 10)));
			millis = calendar.getTime().getTime();
			// Cuts millis back to midnight of that day using only the raw offset, so daylight
			// saving is not applied; this also drops whatever time of day the shared calendar
			// held.
			millis -= (millis + timezone.getRawOffset()) % 86400000;
			// Time of day is then added back: 14:30:05 adds 14*3600000 + 30*60000 + 5000 =
			// 52205000 ms.
			millis += Integer.parseInt(token.substring(11, 13)) * 3600 * 1000;
			millis += Integer.parseInt(token.substring(14, 16)) * 60 * 1000;
			millis += Integer.parseInt(token.substring(17, 19)) * 1000;
			return millis;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Parse failures return the current time rather than failing the whole item.
			return System.currentTimeMillis();
		}
	}
}
