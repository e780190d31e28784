/*
 * Syncs the account point balance and the point history with the server, and sends point transfer
 * requests. Outgoing ctq and ctr requests are registered with RequestHandler under a request id
 * and sent by send. handle matches each reply to its pending request by the id attribute. A ctq
 * reply is turned into DataItems for the data service, and the returned sync id is kept in system
 * space slot 10 for the next query. A stu push makes the service acknowledge it and resync the
 * history. Balance replies from the content handler come back through invoke and update
 * current_point and current_expiry.
 */
package com.fentabex.pushclient.vas.points;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.SystemSpace;
import com.fentabex.pushclient.data.DataItem;
import com.fentabex.pushclient.data.DataService;
import com.fentabex.pushclient.handler.ContentHandler;
import com.fentabex.pushclient.packet.PacketBuilder;
import com.fentabex.pushclient.packet.PacketHelpers;
import com.fentabex.pushclient.request.Request;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.pushclient.service.RequestHandler;
import com.fentabex.pushclient.sync.SyncHandler;
import com.fentabex.pushclient.sync.SyncManager;
import com.fentabex.pushclient.sync.SyncTask;
import com.fentabex.pushclient.xml.XmlParser;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.msmq.Message;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.UUID;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

public class AccountPointService extends SyncHandler {
	public final static String CONTEXT = "handler.account_point";

	/**
	 * Sent with message 900001 to the listener set through add_listener whenever a balance reply
	 * has been handled.
	 */
	public final static int SERVICE_POINT_UPDATED = 437461234;
	
	private final static int REQUEST_CTQ = 100;
	private final static int REQUEST_CTR = 120;

	private final static int REQUEST_CTQ_APPROVED = 10;
	private final static int REQUEST_CTR_APPROVED = 20;
	
    private final static int USER_ACCOUNT_POINT_ACQUIRED = 20020;
	
	public int current_point;
	public String current_expiry;
	public long last_update;
    
	/**
	 * Registers this object under CONTEXT and installs the data processor under id 4, the same id
	 * that process_ctq uses to notify changes. The "service.data" attribute must therefore be
	 * registered before this constructor runs.
	 */
	public AccountPointService() {
		ApplicationContext.setAttribute(CONTEXT, this);
		
		DataService data_service = (DataService)ApplicationContext.getAttribute("service.data");
		data_service.install(4, new AccountPointDataProcessor());
	}
	
	public void install(PushClientService service) {
		service.add_listener(this);
	}

	/**
	 * Queues a sync task owned by this handler on the manager registered as "sync.manager.high",
	 * then starts that manager.
	 */
	public void request_history_sync(IDispatchable listener, int msg, int extra_param) {
		SyncManager sync_manager = (SyncManager)ApplicationContext.getAttribute("sync.manager.high");
		SyncTask sync_task = new SyncTask(this);
		sync_task.direction = 1;
		sync_task.id = 100;
		sync_task.type = 1;
		sync_task.priority = 1;
		sync_manager.add_sync_task(sync_task);
		
		sync_manager.start_sync();
	}
	
	public void request_point_update(IDispatchable listener, int msg, int extra_param) {
		ContentHandler content_handler = (ContentHandler)ApplicationContext.getAttribute("handler.ch");
		// The caller's listener, message and extra parameter travel in a Message. invoke receives
		// it back as o3 with the reply and passes the balance on to it.
		content_handler.request_cmr_accountpoint(this, 900001, USER_ACCOUNT_POINT_ACQUIRED, "point", new Message(listener, msg, extra_param, 0, 0, null, null, null));
	}

	public void request_ctr(IDispatchable listener, int msg, int extra_param, String approval, String origin, String amount, String message) {
		// The request times out after two minutes (2*60*1000 = 120000 ms). Its four string
		// parameters become the type, o, p and msg attributes of the ctr packet that send builds.
		Request request = new Request(this, REQUEST_CTR_APPROVED);
		request.type = REQUEST_CTR;
		request.timeout_msg = REQUEST_CTR_APPROVED;
		request.request_timeout = 2*60*1000;
		request.put_timeout();
		request.listener = listener;
		request.msg = msg;
		request.params = new int[] { extra_param };
		request.params_o = new Object[] { approval, origin, amount, message };
		
		RequestHandler.set(request);
		request_approval(request);
	}
	
	protected String[] getTags() {
		return new String[] { "ctr", "ctq", "stu" };
	}
	
	/**
	 * Queries history newer than the last stored sync id, which is "0" when none is stored, for
	 * example after reset. The sync task is kept in request.user so that process_ctq can finish it
	 * when the reply arrives.
	 */
	public void make_inbound_sync(SyncTask sync_task) {
		DataMap local_storage = new DataMap();
		SystemSpace.load(10, local_storage);
		
		String sync_id = local_storage.get(100, "0");
		
		Request request = new Request(this, REQUEST_CTQ_APPROVED);
		request.type = REQUEST_CTQ;
		request.timeout_msg = REQUEST_CTQ_APPROVED;
		request.request_timeout = 2*60*1000;
		request.put_timeout();
		request.listener = this;
		request.msg = 90005;
		request.params_o = new Object[] { sync_id };
		request.user = sync_task;
		RequestHandler.set(request);
		request_approval(request);
	}

	protected boolean handle(XmlParser parser) throws Exception {
		boolean handled = true;
		String name = parser.getName();
		// A ctq or ctr reply whose id matches no pending request is ignored, and handle still
		// returns true. A matched request is removed and closed before its reply is processed.
		if ("ctq".equals(name)) {
			String id = parser.getAttributeValue("id", "");
			Request request = RequestHandler.get(id);
			if (request != null) {
				RequestHandler.remove(id);
				request.close();
				
				handled = process_ctq(parser, request);
			}
		}
		else if ("ctr".equals(name)) {
			String id = parser.getAttributeValue("id", "");
			Request request = RequestHandler.get(id);
			if (request != null) {
				RequestHandler.remove(id);
				request.close();
				
				handled = process_ctr(parser, request);
			}
		}
		else if ("stu".equals(name)) {
			// The syncid attribute is read but not used. The id is echoed back as an empty stu
			// element to acknowledge it, and the history is synced again.
			parser.getAttributeValue("syncid", "");
			String id = parser.getAttributeValue("id", "");

			// Moves the parser past the stu element before the acknowledgement is queued.
			parser.nextTag();
			
			ByteBuffer buffer = new ByteBuffer();
			buffer.write("<stu id=\"").write(id).write("\"/>");
			stream.queuePacket(buffer);
			request_history_sync(null, 0, 0);
		}
		return handled;
	}
	
	/**
	 * A missing rc attribute defaults to -1, so such a reply neither counts as success nor
	 * triggers a resync. The rm text is taken from the Base64 form when it decodes, and otherwise
	 * as plain text.
	 */
	private boolean process_ctr(XmlParser parser, Request request) throws XmlPullParserException, IOException {
		int rc = parser.getAttributeValue("rc", -1);
		int points = parser.getAttributeValue("p", 0);
		String message_id = parser.getAttributeValue("nb", "");
		String expires_on = parser.getAttributeValue("ne", "");
		String description = parser.getAttributeValueBase64("rm");
		if (description == null)
			description = parser.getAttributeValue("rm", "");

		// After a successful transfer whose type was not "V", the history is resynced so that the
		// new entry appears.
		if (!request.params_o[0].equals("V") && rc == 0)
			request_history_sync(null, 0, 0);
		
		// The listener gets the caller's extra parameter followed by the rc, point and description
		// values, then the nb and ne attributes.
		request.listener.invoke(request.msg, request.params[0], rc, points, description, message_id, expires_on);
		
		return true;
	}

	private boolean process_ctq(XmlParser parser, Request request) throws XmlPullParserException, IOException {
		SyncTask sync_task = (SyncTask)request.user;
		String sync_id = parser.getAttributeValue("syncid", "");
		parser.next();

		boolean end = false;
		FastList change_list = new FastList();
		
		TimeZone timezone = TimeZone.getDefault();
		Calendar cal = (Calendar)ApplicationContext.getAttribute("handler.calendar");
		while (!end) {
			// Child elements are read until the parser reaches the closing ctq tag or has no name.
			// Each child must be an empty element, because the two nextTag calls at the end of the
			// loop step over its end tag onto the next start tag.
			if (parser.getName() == null || "ctq".equals(parser.getName())) {
				end = true;
				continue;
			}
			DataItem item = new DataItem();
			String branch = parser.getAttributeValue("b", "");
			String key = parser.getAttributeValue("aid", "");
			// The aid attribute gives the entry's UUID. It is stored both as a UUID and as text.
			UUID unique_id = UUID.createFrom(key);
			item.set(990099001, 2);
			item.set(990099002, unique_id);
			item.set(CTQ.EKEY_AID, key);
			item.set(CTQ.EKEY_TYPE, parser.getAttributeValue("type", ""));
			item.set(CTQ.EKEY_A, parser.getAttributeValue("a", ""));
			item.set(CTQ.EKEY_B, branch);
			item.set(CTQ.EKEY_BN, parser.getAttributeValue("bn", ""));
			item.set(CTQ.EKEY_P, parser.getAttributeValue("p", ""));
			item.set(CTQ.EKEY_MSG, parser.getAttributeValueBase64("msg")); //use base 64 encoded version
			
			String ts = parser.getAttributeValue("dt", ""); //timestamp
			long t;
			try {
				cal.set(Calendar.YEAR, Integer.parseInt(ts.substring(0,4)));
				cal.set(Calendar.MONTH, Integer.parseInt(ts.substring(5, 7))-1);
				cal.set(Calendar.DATE, Integer.parseInt(ts.substring(8, 10)));
				
				t = cal.getTime().getTime();
				// The date comes from characters 0-4, 5-7 and 8-10 of dt. The Calendar result is
				// cut back to local midnight using the raw timezone offset, and the time from
				// characters 11-13, 14-16 and 17-19 is added. For example, "13:05:09" adds
				// 13*3600000 + 5*60000 + 9000 = 47109000 ms. Any parse failure uses the current
				// time instead.
				t -= (t + timezone.getRawOffset()) % 86400000;
				t += Integer.parseInt(ts.substring(11, 13))*3600*1000;
				t += Integer.parseInt(ts.substring(14, 16))*60*1000;
				t += Integer.parseInt(ts.substring(17, 19))*1000;
				
			} 
			catch (Exception e) { e.printStackTrace(); t = System.currentTimeMillis(); }
			item.set(CTQ.EKEY_DT, t);
			
			parser.nextTag();
			parser.nextTag();
			change_list.addElement(item);
		}
		DataService data_service = (DataService)ApplicationContext.getAttribute("service.data");
		// Id 4 matches the processor installed in the constructor.
		data_service.notify(4, change_list);
		
		DataMap local_storage = new DataMap();
		SystemSpace.load(10, local_storage);
		// The new sync id is only saved after the changes have been handed to the data service,
		// and the next make_inbound_sync query sends it.
		local_storage.set(100, sync_id);
		SystemSpace.save(10, local_storage);
	
		sync_task.finish();
		
		return true;
	}

	public int invoke(int msg, int p1, int p2, int p3, Object o1, Object o2,
			Object o3) {
		switch (msg) {
	    case 900001: { //msgs from content handler
	    	switch (p1) {
	    	case USER_ACCOUNT_POINT_ACQUIRED: {
	    		byte[] content = (byte[])o1;
	    		// The content is only parsed when p2 is 0. It has the form "points|expiry", so
	    		// "120|X" gives point 120 and expiry "X". A parsed value of -1 keeps the previous
	    		// point and expiry. last_update is set even when the content is empty.
	    		if (p2 == 0) {
		    		last_update = System.currentTimeMillis();
	    			
	    			String result = System2.createString(content, "UTF-8");
	    			if (result != null && result.length() > 0) {
	    				int separator = result.indexOf('|');
	    				int point = System2.parseInt(result.substring(0, separator), -1);
	    				String expiry = result.substring(separator+1);
	    				if (point != -1) {
	    					current_point = point;
	    					current_expiry = expiry;
	    				}
	    			}
	    		}
	    		
	    		// The stored values are passed on even when this reply was not parsed.
	    		// add_listener must have been called before any balance reply arrives, because
	    		// dispatchable is invoked without a null check.
	    		if (o3 != null) {
	    			Message message = (Message)o3;
	    			if (message.dispatchable != null)
	    				message.dispatchable.invoke(message.msg, message.n1, current_point, 0, current_expiry, null, null);
	    		}
	    		dispatchable.invoke(900001, SERVICE_POINT_UPDATED, 0, 0, null, null, null);
	    		
	    		return 0;
	    		}
	    	}
	    	return 0;
	    }



	    case 900002: { //push client service
	    	switch (p1) {
	    	case 10006: {
	    		// Unless the phone_ccode property is "wl", this event fetches the balance and
	    		// resyncs the history. No Message is attached, so only the add_listener listener
	    		// hears the result.
	    		if (!"wl".equals(ApplicationContext.getProperty("phone_ccode", ""))) {
	    			ContentHandler content_handler = (ContentHandler)ApplicationContext.getAttribute("handler.ch");
	    			content_handler.request_cmr_accountpoint(this, 900001, USER_ACCOUNT_POINT_ACQUIRED, "point", null);
	    			request_history_sync(null, 0, 0);
	    		}
	    		break;
	    	}
	    	
	    	}
	    	return 0;
	    }

		}
		// Only messages not caught above reach the superclass. Other p1 values under 900001 and
		// 900002 return 0 here.
		return super.invoke(msg, p1, p2, p3, o1, o2, o3);
	}
	
	/**
	 * Builds the packet for a pending request from its type. A ctq always asks with type "A", and
	 * each ctr gets a freshly generated UUID as its aid.
	 */
	protected void send(Request request) {
		switch (request.type) { 
		case REQUEST_CTQ: {
			SyncTask sync_task = (SyncTask)request.user;
			stream.queuePacket(create_ctq(stream.session_info.id, request.request_id, "A", (String)request.params_o[0]));
			break;
		}
		case REQUEST_CTR: {
			stream.queuePacket(create_ctr(stream.session_info.id, request.request_id, UUID.create().toString(), (String)request.params_o[0], (String)request.params_o[1], (String)request.params_o[2], (String)request.params_o[3]));
			break;
		}
		}
	}
	
	public static ByteBuffer create_ctq(String session_id, String request_id, String action, String sync_id) {
		ByteBuffer buffer = PacketBuilder.getBuffer();
		
		// Output has the form <ctq sid="S" id="R" syncid="N"  type="A"/>. The values are written
		// unescaped.
		buffer.write("<ctq sid=\"").write(session_id)
			  .write("\" id=\"").write(request_id)
		  	  .write("\" syncid=\"").write(sync_id)
		  	  .write("\" ")
		  	  .write(" type=\"").write(action)
			  .write("\"").write("/>");
		
		return buffer;
	}
	
	
	/**
	 * Attributes are written through PacketHelpers, and the message text is Base64 encoded.
	 */
	public static ByteBuffer create_ctr(String session_id, String request_id, String unique_id, String action, String origin, String amount, String message) {
		ByteBuffer buffer = PacketBuilder.getBuffer();
		buffer.write("<ctr");
		PacketHelpers.writeAttribute(buffer, "sid", session_id);
		PacketHelpers.writeAttribute(buffer, "id", request_id);
			
		PacketHelpers.writeAttribute(buffer, "aid", unique_id);
		PacketHelpers.writeAttribute(buffer, "type", action);
		PacketHelpers.writeAttribute(buffer, "o", origin);
		PacketHelpers.writeAttribute(buffer, "p", amount);
		PacketHelpers.writeAttributeBase64(buffer, "msg", message);
		buffer.write("/>");

		return buffer;
	}
	
	
	/**
	 * Clears the cached balance and stores an empty map in slot 10, so the next history query
	 * starts again from sync id "0".
	 */
	public void reset() {
		current_point = 0;
		current_expiry = "";
		
		//delete sync status
		SystemSpace.save(10, new DataMap());
	}
	
	private IDispatchable dispatchable;
	public void add_listener(IDispatchable listener) {
		dispatchable = listener;
	}
}
