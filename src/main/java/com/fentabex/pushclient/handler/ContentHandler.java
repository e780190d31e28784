/*
 * Sends "cmr" content requests over the push stream and routes each reply back to the listener
 * that asked for it. Each request_cmr_* method fills a Request with a type code, a timeout
 * message, a 120-second timeout and its parameters, then registers it with RequestHandler.set
 * before calling request_approval. send turns a pending request into a cmr packet according to its
 * type, using create_cmr or create_list. When a "cmr" element arrives, handle finds the pending
 * request by its id attribute, removes and closes it, and process_cmr decodes the Base64 body and
 * dispatches on the request type. Read-more replies go through the service message queue to
 * invoke, which appends the new page to the PushItem and saves it.
 */
package com.fentabex.pushclient.handler;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.packet.PacketBuilder;
import com.fentabex.pushclient.packet.PacketHelpers;
import com.fentabex.pushclient.push.Attachment;
import com.fentabex.pushclient.push.PushItem;
import com.fentabex.pushclient.push.PushItemService;
import com.fentabex.pushclient.request.Request;
import com.fentabex.pushclient.request.RequestInteractor;
import com.fentabex.pushclient.service.RequestHandler;
import com.fentabex.pushclient.xml.XmlParser;
import com.syvino.mobile.codec.Base64;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.msmq.MessageQueue;
import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.TextFormat;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Handles only the "cmr" tag; the stream field and the request registry come from RequestHandler.
 */
public class ContentHandler extends RequestHandler {
    /**
     * Failure codes a reply can carry in its rc attribute; process_cmr uses -1 when rc is missing.
     */
    public static final int RETURNCODE_INVALID_REQUEST = -1;
    public static final int RETURNCODE_REQUEST_CAUGHT_EXCEPTION = -2;
    
    /**
     * Result codes in rc. process_cmr_readmore acts only on 0 and 1, and process_cmr_attachment
     * acts only on -1, 0 and 1.
     */
    public static final int RETURNCODE_NO_MORE_CONTENT = 0;
    public static final int RETURNCODE_MORE_DOWNLOAD_AVAILABLE = 1;
    public static final int RETURNCODE_ITEM_DELETED = 2;
    public static final int RETURNCODE_MOVE_TO_WEB = 3;
    public static final int RETURNCODE_UNSUPPORTED_FORMAT = 4;
    
	/**
	 * Constants come in pairs that differ by one. The value ending in 2 goes into Request.type and
	 * selects both the packet in send and the reply handler in process_cmr. The value ending in 1
	 * is passed to the Request constructor and used as timeout_msg.
	 */
	private static final int CMR_READMORE = 12;
	private static final int CMR_READMORE_APPROVED = 11;
	private static final int CMR_PHOTO = 22;
	private static final int CMR_PHOTO_APPROVED = 21;
	private static final int CMR_ATTACHMENT_PREVIEW = 32;
	private static final int CMR_ATTACHMENT_PREVIEW_APPROVED = 31;
	private static final int CMR_CALLER_LIST = 52;
	private static final int CMR_CALLER_LIST_APPROVED = 51;
	private static final int CMR_SENDERID_LIST = 62;
	private static final int CMR_SENDERID_LIST_APPROVED = 61;
	private static final int CMR_ACCOUNTPOINT = 42;
	private static final int CMR_ACCOUNTPOINT_APPROVED = 41;
	private static final int CMR_LOCALNUMBER_LIST = 72;
	private static final int CMR_LOCALNUMBER_LIST_APPROVED = 71;
	private static final int CMR_CFNUMBER_LIST = 82;
	private static final int CMR_CFNUMBER_LIST_APPROVED = 81;
	private static final int CMR_CF_TO_NUMBERS_LIST = 92;
	private static final int CMR_CF_TO_NUMBERS_LIST_APPROVED = 91;
	private static final int CMR_CALLBACK_CALLERID_LIST = 102;
	private static final int CMR_CALLBACK_CALLERID_LIST_APPROVED = 101;
	private static final int CMR_SMS_CALLERID_LIST = 202;
	private static final int CMR_SMS_CALLERID_LIST_APPROVED = 201;
	private static final int CMR_DIRECTCALL_CALLERID_LIST = 302;
	private static final int CMR_DIRECTCALL_CALLERID_LIST_APPROVED =301;

	/**
	 * Key under which the constructor publishes this instance in ApplicationContext.
	 */
	public static final String CONTEXT = "handler.ch";
	/**
	 * Passed as refid with message 90005, so invoke can recognise a queued read-more merge.
	 */
	public static final int USER_PROCESS_CMR_READMORE = 11;
	
	/**
	 * Element names this handler claims; handle still checks for "cmr" itself.
	 */
	protected String[] getTags() {
		return new String[] {"cmr"};
	}
	public ContentHandler() {
		ApplicationContext.setAttribute(CONTEXT, this);
	}
	/**
	 * Every request_cmr_* method follows the same order: build, set type, timeout message and
	 * timeout, mark interactive, attach the listener and its message code, then register with
	 * RequestHandler.set before request_approval. params[0] is the caller's id, which is handed
	 * back as the refid argument of the listener call. Here params_o[0] "lcn" becomes the type
	 * attribute in send.
	 */
	public RequestInteractor request_cmr_localnumber(IDispatchable listener, int msg, int id, Object user) {
		Request request = new Request(this, CMR_LOCALNUMBER_LIST_APPROVED);
		request.type = CMR_LOCALNUMBER_LIST;
		request.timeout_msg = CMR_LOCALNUMBER_LIST_APPROVED;
		request.request_timeout = 120000;
		request.interactive();
		request.listener = listener;
		request.msg = msg;
		request.params = new int[] {id};
		request.params_o = new Object[] {"lcn", user};
		
		RequestHandler.set(request);
		request_approval(request);
		return request.interactor;
	}	
	/**
	 * Same shape as above; "cfn" is sent as the cmr type.
	 */
	public RequestInteractor request_cmr_CFNumbers(IDispatchable listener, int msg, int id, Object user)  {
		Request request = new Request(this, CMR_CFNUMBER_LIST_APPROVED);
		request.type = CMR_CFNUMBER_LIST;
		request.timeout_msg = CMR_CFNUMBER_LIST_APPROVED;
		request.request_timeout = 120000;
		request.interactive();
		request.listener = listener;
		request.msg = msg;
		request.params = new int[] {id};
		request.params_o = new Object[] {"cfn", user};
		
		RequestHandler.set(request);
		request_approval(request);
		return request.interactor;
	}	
	/**
	 * Same shape; "ftn" is sent as the cmr type.
	 */
	public RequestInteractor request_cmr_CF_TO_Numbers(IDispatchable listener, int msg, int id, Object user)  {
		Request request = new Request(this, CMR_CF_TO_NUMBERS_LIST_APPROVED);
		request.type = CMR_CF_TO_NUMBERS_LIST;
		request.timeout_msg = CMR_CF_TO_NUMBERS_LIST_APPROVED;
		request.request_timeout = 120000;
		request.interactive();
		request.listener = listener;
		request.msg = msg;
		request.params = new int[] {id};
		request.params_o = new Object[] {"ftn", user};
		
		RequestHandler.set(request);
		request_approval(request);
		return request.interactor;
	}	
	/**
	 * The callback, SMS and direct-call caller-id requests all send type "cid". send tells them
	 * apart only by idx 2, 3 and 4.
	 */
	public RequestInteractor request_cmr_callerid_callback(IDispatchable listener, int msg, int id, Object user) {
		Request request = new Request(this, CMR_CALLBACK_CALLERID_LIST_APPROVED);
		request.type = CMR_CALLBACK_CALLERID_LIST;
		request.timeout_msg = CMR_CALLBACK_CALLERID_LIST_APPROVED;
		request.request_timeout = 120000;
		request.interactive();
		request.listener = listener;
		request.msg = msg;
		request.params = new int[] {id};
		request.params_o = new Object[] {"cid", user};
		
		RequestHandler.set(request);
		request_approval(request);
		return request.interactor;
	}	
	/**
	 * "cid" request that send marks with idx 3.
	 */
	public RequestInteractor request_cmr_callerid_sms(IDispatchable listener, int msg, int id, Object user) {
		Request request = new Request(this, CMR_SMS_CALLERID_LIST_APPROVED);
		request.type = CMR_SMS_CALLERID_LIST;
		request.timeout_msg = CMR_SMS_CALLERID_LIST_APPROVED;
		request.request_timeout = 120000;
		request.interactive();
		request.listener = listener;
		request.msg = msg;
		request.params = new int[] {id};
		request.params_o = new Object[] {"cid", user};
		
		RequestHandler.set(request);
		request_approval(request);
		return request.interactor;
	}
	/**
	 * "cid" request that send marks with idx 4.
	 */
	public RequestInteractor request_cmr_callerid_directcall(IDispatchable listener, int msg, int id, Object user) {
		Request request = new Request(this, CMR_DIRECTCALL_CALLERID_LIST_APPROVED);
		request.type = CMR_DIRECTCALL_CALLERID_LIST;
		request.timeout_msg = CMR_DIRECTCALL_CALLERID_LIST_APPROVED;
		request.request_timeout = 120000;
		request.interactive();
		request.listener = listener;
		request.msg = msg;
		request.params = new int[] {id};
		request.params_o = new Object[] {"cid", user};
		
		RequestHandler.set(request);
		request_approval(request);
		return request.interactor;
	}	
    /**
     * Replies to this and to every other list request except the caller list are split on tabs by
     * process_cmr_senderid.
     */
    public RequestInteractor request_cmr_senderid(IDispatchable listener, int msg, int id, Object user) {
        Request request = new Request(this, CMR_SENDERID_LIST_APPROVED);
        request.type = CMR_SENDERID_LIST;
        request.timeout_msg = CMR_SENDERID_LIST_APPROVED;
        request.request_timeout = 120000;
        request.interactive();
        request.listener = listener;
        request.msg = msg;
        request.params = new int[] {id};
        request.params_o = new Object[] {"sid", user};
        
        RequestHandler.set(request);
        request_approval(request);
        return request.interactor;
    }
	/**
	 * The account string itself becomes the cmr type attribute. The user object in params_o[1] is
	 * returned as the last listener argument by process_cmr_accountpoint.
	 */
	public RequestInteractor request_cmr_accountpoint(IDispatchable listener, int msg, int id, String account, Object user) {
		Request request = new Request(this, CMR_ACCOUNTPOINT_APPROVED);
		request.type = CMR_ACCOUNTPOINT;
		request.timeout_msg = CMR_ACCOUNTPOINT_APPROVED;
		request.request_timeout = 120000;
		request.interactive();
		request.listener = listener;
		request.msg = msg;
		request.params = new int[] {id};
		request.params_o = new Object[] {account, user};
		
		RequestHandler.set(request);
		request_approval(request);
		return request.interactor;
	}
	/**
	 * The only request built with create_list; params_o holds the type "alist" and the idx "2",
	 * both as strings.
	 */
	public RequestInteractor request_cmr_caller_list(IDispatchable listener, int msg, int id) {
		Request request = new Request(this, CMR_CALLER_LIST_APPROVED);
		request.type = CMR_CALLER_LIST;
		request.timeout_msg = CMR_CALLER_LIST_APPROVED;
		request.request_timeout = 120000;
		request.interactive();
		request.listener = listener;
		request.msg = msg;
		request.params = new int[] {id};
		request.params_o = new Object[] {"alist", "2"};
		
		RequestHandler.set(request);
		request_approval(request);
		return request.interactor;
	}
	/**
	 * Keeps the PushItem in request.user. send reads its field 1007 as the alert id and field 1015
	 * as the page, and invoke later merges the reply into the same item.
	 */
	public RequestInteractor request_cmr_readmore(IDispatchable listener, int msg, int id, PushItem item) {
		Request request = new Request(this, CMR_READMORE_APPROVED);
		request.type = CMR_READMORE;
		request.timeout_msg = CMR_READMORE_APPROVED;
		request.request_timeout = 120000;
		request.interactive();
		request.listener = listener;
		request.msg = msg;
		request.params = new int[] {id};
		request.user = item;

		RequestHandler.set(request);
		request_approval(request);
		return request.interactor;
	}
	/**
	 * Alert id travels in request.user and resolution in params_o[0]; the packet omits idx and
	 * page.
	 */
	public RequestInteractor request_cmr_photo(IDispatchable listener, int msg, int id, String alert_id, String resolution) {
		Request request = new Request(this, CMR_PHOTO_APPROVED);
		request.type = CMR_PHOTO;
		request.timeout_msg = CMR_PHOTO_APPROVED;
		request.request_timeout = 120000;
		request.interactive();
		request.listener = listener;
		request.msg = msg;
		request.params = new int[] {id};
		request.params_o = new Object[] { resolution };
		request.user = alert_id;

		RequestHandler.set(request);
		request_approval(request);
		return request.interactor;
	}
	/**
	 * params holds id, last_state and direction. send uses last_state as the page number, and
	 * direction 1 switches the type to "slide".
	 */
	public RequestInteractor request_cmr_att_preview(IDispatchable listener, int msg, int id, Attachment item, int last_state, String resolution, int direction) {
		Request request = new Request(this, CMR_ATTACHMENT_PREVIEW_APPROVED);
		request.type = CMR_ATTACHMENT_PREVIEW;
		request.timeout_msg = CMR_ATTACHMENT_PREVIEW_APPROVED;
		request.request_timeout = 120000;
		request.interactive();
		request.listener = listener;
		request.msg = msg;
		request.params = new int[] {id, last_state, direction};
		request.params_o = new Object[] { resolution };
		request.user = item;

		RequestHandler.set(request);
		request_approval(request);
		return request.interactor;
	}
	
	/**
	 * Builds the packet for the request's type with this session's id and the request's id, then
	 * queues it on the stream. A type not listed here queues nothing.
	 */
	public void send(Request request) {
		switch (request.type) {
		case CMR_READMORE:
			PushItem pitem = (PushItem) request.user;
			// Page comes from field 1015, the number of pages already merged into the item, so the
			// server returns the next page.
			stream.queuePacket(create_cmr(stream.session_info.id, request.request_id, (String) pitem.get(1007, ""), "body", 0, null, pitem.get(1015, 0)));
			break;
		case CMR_PHOTO:
			stream.queuePacket(create_cmr(stream.session_info.id, request.request_id, (String) request.user, "photo", 0, (String) request.params_o[0], -1));
			break;
		case CMR_ATTACHMENT_PREVIEW:
			Attachment att = (Attachment) request.user;
			// A MIME type starting with "image" asks for "img", anything else for "txt". For
			// example, "image/png" with direction 0 sends "img", while direction 1 sends "slide"
			// for any type.
			final String t = att.type.startsWith("image")?"img":"txt";
			stream.queuePacket(create_cmr(stream.session_info.id, request.request_id, (String) att.item.get(1007, ""), request.params[2]==1?"slide":t, att.id, (String) request.params_o[0], request.params[1]));
			break;
		case CMR_CALLER_LIST:
			stream.queuePacket(create_list(stream.session_info.id, request.request_id, (String)request.params_o[0], (String)request.params_o[1]));
			break;
		case CMR_LOCALNUMBER_LIST:
		case CMR_CFNUMBER_LIST:
		case CMR_CF_TO_NUMBERS_LIST:			
		case CMR_SENDERID_LIST:
		case CMR_ACCOUNTPOINT:
			// idx -1 leaves idx out, and every request in this group sends page 2.
			stream.queuePacket(create_cmr(stream.session_info.id, request.request_id, null, (String) request.params_o[0], -1, null, 2));
			break;
		case CMR_CALLBACK_CALLERID_LIST:
			stream.queuePacket(create_cmr(stream.session_info.id, request.request_id, null, (String) request.params_o[0], 2, null, 2));
			break;
		case CMR_SMS_CALLERID_LIST:
			stream.queuePacket(create_cmr(stream.session_info.id, request.request_id, null, (String) request.params_o[0], 3, null, 2));
			break;
		case CMR_DIRECTCALL_CALLERID_LIST:
			stream.queuePacket(create_cmr(stream.session_info.id, request.request_id, null, (String) request.params_o[0], 4, null, 2));
			break;
		}
	}
	
	/**
	 * Acts only on "cmr" elements whose id matches a registered request. Unknown ids and other
	 * tags return true untouched. Removing the request before processing means a second reply with
	 * the same id is ignored.
	 */
	public boolean handle(XmlParser parser) throws Exception {
		String name = parser.getName();
		boolean result = true;

		if ("cmr".equals(name)) {
			String rid = parser.getAttributeValue("id", "");
			Request request = RequestHandler.get(rid);
			
			if (request != null) {
				RequestHandler.remove(rid);
				request.close();
				
				result = process_cmr(parser, request);
			}
		}		

		return result;
	}
	
	private boolean process_cmr(XmlParser uxp, Request request) throws IOException, XmlPullParserException, XmlPullParserException {
		// The rc attribute defaults to -1, the same as RETURNCODE_INVALID_REQUEST.
		int return_code = uxp.getAttributeValue("rc", -1);
		String return_message = uxp.getAttributeValueBase64("rm");
		uxp.getAttributeValue("hid", "");
		int next_page = uxp.getAttributeValue("np", 0);
		int last_page = uxp.getAttributeValue("lp", 0);
		byte[] body = null;
		
		// The element text is the Base64 body. Empty text, as in a self-closing <cmr .../>, leaves
		// body null.
		String text = uxp.nextText();
		if (text.length() != 0)
			body = Base64.decode(text);

		// Always returns true once a request is matched, whatever the reply type or code.
		switch (request.type) {
		case CMR_READMORE:
			process_cmr_readmore(request, return_code, return_message, body, next_page);
		break;
		case CMR_PHOTO:
			process_cmr_photo(request, return_code, return_message, body, next_page);
		break;
		case CMR_ATTACHMENT_PREVIEW:
			process_cmr_attachment(request, return_code, return_message, body, next_page, last_page);
		break;
		case CMR_CALLER_LIST:
			process_cmr_caller_list (request, return_code, return_message, body);
		break;
		case CMR_SENDERID_LIST:
		case CMR_LOCALNUMBER_LIST:
		case CMR_CFNUMBER_LIST:
		case CMR_CF_TO_NUMBERS_LIST:
		case CMR_CALLBACK_CALLERID_LIST:
		case CMR_SMS_CALLERID_LIST:
		case CMR_DIRECTCALL_CALLERID_LIST:
			process_cmr_senderid(request, return_code, return_message, body, next_page);
		break;
		case CMR_ACCOUNTPOINT:
			process_cmr_accountpoint(request, return_code, return_message, body, next_page);
		break;
		}
		
		return true;
	}

	/**
	 * The body is decoded with the platform default charset and split on tab characters. A null
	 * body throws inside the try, so the listener gets an empty list instead.
	 */
	private void process_cmr_senderid(Request request, int return_code, String return_message, byte[] body,
			int next_page) {
		FastList list;
		
		try {
			list = TextFormat.explode(new String(body, 0, body.length), '\t');
		} catch (Exception e) {
			list = new FastList();
		}
		
		// The listener gets the return code, next_page and the list; the return message is not
		// passed on.
		request.listener.invoke(request.msg, request.params[0], return_code, next_page, list, null, null);
	}
	
	private void process_cmr_accountpoint(Request request, int return_code, String return_message, byte[] body,
			int next_page) {
		// Passes the raw body and the decoded return message. params_o[1] is included only when it
		// exists, which request_cmr_accountpoint always provides.
		request.listener.invoke(request.msg, request.params[0], return_code, 0, body, return_message, request.params_o.length>1?request.params_o[1]:null);
	}
	
	/**
	 * Codes other than 0 and 1 return without notifying the request or the listener.
	 */
	private void process_cmr_readmore(Request request, int return_code, String message, byte[] body, int next_page) {
		switch (return_code) {
		case RETURNCODE_NO_MORE_CONTENT:
		case RETURNCODE_MORE_DOWNLOAD_AVAILABLE:
			// the received page is merged into the item in invoke(), run through the service queue
			MessageQueue queue = (MessageQueue) ApplicationContext.getAttribute("service.queue");
			// Arguments map onto invoke as parameter1 = next_page, parameter2 = return_code,
			// parameter3 = request and parameter4 = body.
			queue.syncMessage(this, 90005, USER_PROCESS_CMR_READMORE, next_page, return_code, request, body, null);
			
			if (request != null) {
				request.notifySuccess();
			}
		break;
		}
	}
	
	/**
	 * Reports success for any return code and hands the photo bytes to the listener unchanged.
	 */
	private void process_cmr_photo(Request request, int return_code, String return_message, byte[] body, int next_page) {
		request.notifySuccess();
		request.listener.invoke(request.msg, request.params[0], return_code, 0, body, null, null);
	}
	
	/**
	 * Attachment state records progress. For code 0 it becomes 1; for code 1 it becomes next_page
	 * + 100, so np 3 gives 103. Codes other than -1, 0 and 1 produce no callback.
	 */
	private void process_cmr_attachment(Request request, int return_code, String return_message, byte[] body, int next_page, int last_page) {
		switch (return_code) {
		case -1:
			request.notifySuccess();
			// A -1 reply passes no body, only the message and the attachment.
			request.listener.invoke(request.msg, request.params[0], return_code, next_page, null, return_message, request.user);
		break;
		case 0:
			((Attachment) request.user).state = 1;
			request.notifySuccess();
			request.listener.invoke(request.msg, request.params[0], return_code, next_page, body, return_message, request.user);
		break;
		case 1:
			Attachment attachment = (Attachment) request.user;
			attachment.state = (next_page + 100);
			request.notifySuccess();
			request.listener.invoke(request.msg, request.params[0], return_code, next_page, body, return_message, request.user);
		break;
		}
	}
	private void process_cmr_caller_list(Request request, int return_code, String return_message, byte[] body) {
		request.notifySuccess();
		request.listener.invoke(request.msg, request.params[0], return_code, 0, body, null, null);
	}

	/**
	 * Message 90005 with refid USER_PROCESS_CMR_READMORE runs the read-more merge. Other refids
	 * under 90005 return 0 with no action, and every other message goes to the superclass.
	 */
	public int invoke(int execute_attribute_msg, int refid, int parameter1, int parameter2, Object parameter3, Object parameter4, Object parameter5) {
		switch (execute_attribute_msg) {
		case 90005:
			switch (refid) {
			case USER_PROCESS_CMR_READMORE:
				Request request = (Request) parameter3;
				PushItem item = (PushItem) request.user;
				byte[] body = (byte[]) parameter4;
				// Despite its name, this is the item's stored page count from field 1015, not the
				// page in the reply.
				int next_page = item.get(1015, 0);
				
				// Merges only while field 1006 is nonzero and the reply's page is either the next
				// one or 0. Example: with 2 pages stored, np 3 appends and stores 3, while np 5 is
				// skipped. Field 1006 then becomes "1" only when rc was 1, meaning more is
				// available.
				if (item.get(1006, 0) != 0 && (next_page + 1 == parameter1 || parameter1 == 0)) {
					// The new body is decoded as UTF-8 and appended to the text already held in
					// field 1013.
					String data = item.get(1013)+System2.createString(body, "UTF-8");
					item.set(1013, data);
					item.set(1015, next_page + 1);
					item.set(1006, parameter2==1?"1":"0");
					
					PushItemService pis = (PushItemService) ApplicationContext.getAttribute("service.push");
					pis.update(item);
				}
				
				// The listener is always told NO_MORE_CONTENT with the item's summary, whether or
				// not the page was merged.
				request.listener.invoke(request.msg, request.params[0], RETURNCODE_NO_MORE_CONTENT, 0, null, item.summary, null);
				
				break;
			}
			return 0;
		}

		return super.invoke(execute_attribute_msg, refid, parameter1, parameter2, parameter3, parameter4, parameter5);
	}
	
	/**
	 * Queues a profile-photo request for the given width and height in this session.
	 */
	public void request_photo(int w, int h) {
		stream.queuePacket(PacketBuilder.createProfileRequest(stream.session_info.id, w, h));
	}

	/**
	 * Queues the given photo bytes as a photo packet for this session.
	 */
	public void sendPhoto(byte[] data) {
		stream.queuePacket(PacketBuilder.createPhotoRequest(stream.session_info.id, data));
	}
	
	/**
	 * Writes a self-closing cmr element. idx -1, page -1 and null res each leave their attribute
	 * out. For example, the list requests pass idx -1, res null and page 2, so only the p
	 * attribute, with value 2, follows sid, id, aid and type.
	 */
	public static ByteBuffer create_cmr(String session_id, String request_id, String alert_id, String type, int idx, String res, int page_number) {
		ByteBuffer data = PacketBuilder.getBuffer();
		data.write("<cmr");
		PacketHelpers.writeAttribute(data, "sid", session_id);
		PacketHelpers.writeAttribute(data, "id", request_id);
		PacketHelpers.writeAttribute(data, "aid", alert_id);
		PacketHelpers.writeAttribute(data, "type", type);
		if (idx != -1)
			PacketHelpers.writeAttribute(data, "idx", idx);
		if (res != null)
		{
			// res is written inline as res="..." rather than through PacketHelpers.writeAttribute.
			data.write(" res=\"");
			data.write(res);
			data.write("\"");
		}
		if (page_number != -1)
			PacketHelpers.writeAttribute(data, "p", page_number);
		data.write("/>");
		return data;
	}

	/**
	 * Unlike create_cmr, this always writes idx as a string and never writes aid or a page.
	 */
	public static ByteBuffer create_list(String session_id, String request_id, String type, String idx) {
		ByteBuffer data = PacketBuilder.getBuffer();
		data.write("<cmr");
		PacketHelpers.writeAttribute(data, "sid", session_id);
		PacketHelpers.writeAttribute(data, "id", request_id);
		PacketHelpers.writeAttribute(data, "type", type);
		PacketHelpers.writeAttribute(data, "idx", idx);
		data.write("/>");
		return data;
	}
}
