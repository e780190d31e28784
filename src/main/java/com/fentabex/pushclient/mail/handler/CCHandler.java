/*
 * Sends configuration requests to the server and turns the replies into messages for a listener.
 * Each request method builds a Request with a two-minute timeout, hands it to set and then
 * request_approval, and returns its interactor. send writes a request as a ccr or ccu packet. When
 * a ccr or ccu element arrives, handle matches it to a pending request by id, removes and closes
 * that request, and a process method parses the reply and posts the result to the listener through
 * the service queue. In every request, params[0] carries the caller's wparam back and params[1]
 * holds the CCR reply kind or the CCU action.
 */
package com.fentabex.pushclient.mail.handler;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.packet.PacketBuilder;
import com.fentabex.pushclient.request.Request;
import com.fentabex.pushclient.request.RequestInteractor;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.pushclient.service.RequestHandler;
import com.fentabex.pushclient.xml.XmlParser;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;

public class CCHandler extends RequestHandler {
	/**
	 * Request types and timeout message codes. CCR and CCR_APPROVED share 1, and CCU and
	 * CCU_APPROVED share 2.
	 */
	public final static int CCR = 1;
	public final static int CCR_APPROVED = 1;
	public final static int CCR_TIMEOUT = 11;

	public final static int CCU = 2;
	public final static int CCU_APPROVED = 2;
	public final static int CCU_TIMEOUT = 12;

	/**
	 * Stored in params[1] of a CCR request to choose how process_ccr reads the reply.
	 */
	public final static int TYPE_VERIFY = 200;
	public final static int TYPE_EMAIL = 201;

	public final static String CONTEXT = "handler.cc";
	private static final String[] TAGS = new String[] { "ccr", "ccu" };

	public CCHandler() {
		ApplicationContext.setAttribute(CONTEXT, this);
	}

	public RequestInteractor request_ccr_verify(IDispatchable target, int msg, int wparam, Object data) {
		Request request = new Request(this, CCR);

		request.type = CCR;
		request.timeout_msg = CCR_TIMEOUT;
		request.request_timeout = 2 * 60 * 1000;
		request.interactive();

		request.listener = target;
		request.msg = msg;
		request.params = new int[] { wparam, TYPE_VERIFY };
		// Sent as type="trigger" info="M". data is not sent; it is only handed back to the
		// listener with a verify result.
		request.params_o = new Object[] { "trigger", "M" , data};

		set(request);
		request_approval(request);
		return request.interactor;
	}
	
	public RequestInteractor send_ccr_verify(IDispatchable target, int msg, int wparam, String code) {
		Request request = new Request(this, CCR);

		request.type = CCR;
		request.timeout_msg = CCR_TIMEOUT;
		request.request_timeout = 2 * 60 * 1000;
		request.interactive();

		request.listener = target;
		request.msg = msg;
		request.params = new int[] { wparam, TYPE_VERIFY };
		// The user's code goes out as info with type="code". The third element is null, so the
		// verify result carries no extra object.
		request.params_o = new Object[] { "code", code, null };

		set(request);
		request_approval(request);
		return request.interactor;
	}

	public RequestInteractor request_ccr_email(IDispatchable target, int msg, int wparam) {
		Request request = new Request(this, CCR);

		request.type = CCR;
		request.timeout_msg = CCR_TIMEOUT;
		request.request_timeout = 2 * 60 * 1000;
		request.interactive();

		request.listener = target;
		request.msg = msg;
		request.params = new int[] { wparam, TYPE_EMAIL };
		// The third element is what process_ccr hands back on a verify ("trigger") reply.
		request.params_o = new Object[] { "mail", "", null };

		set(request);
		request_approval(request);
		return request.interactor;
	}

	public RequestInteractor update(IDispatchable target, int msg, int wparam, int action, String email, DataMap data) {
		Request request = new Request(this, CCU);

		request.type = CCU;
		request.timeout_msg = CCU_TIMEOUT;
		request.request_timeout = 2 * 60 * 1000;
		request.interactive();

		// r.user keeps the map so that process_ccu can return the same DataMap to the listener.
		request.user = data;
		request.listener = target;
		request.msg = msg;
		request.params = new int[] { wparam, action };
		// Unlike CCR, these elements are the email and map passed to create_ccu, not attribute
		// strings.
		request.params_o = new Object[] { email, data };

		set(request);
		request_approval(request);
		return request.interactor;
	}

	@Override
	public void send(Request request) {
		switch (request.type) {
		case CCR:
			stream.queuePacket(create_ccr(stream.session_info.id, request.request_id, (String) request.params_o[0], (String) request.params_o[1]));
			break;
		default:
			stream.queuePacket(PacketBuilder.create_ccu(stream.session_info.id, request.request_id, request.params[1], (String) request.params_o[0],
					(DataMap) request.params_o[1]));
			break;
		}
	}

	/**
	 * Builds a self-closing element: session S, request R, type code and info 1234 give <ccr
	 * sid="S" id="R" type="code" info="1234"/>.
	 */
	public static ByteBuffer create_ccr(String session_id, String request_id, String type, String info) {
		return PacketBuilder.getBuffer().write("<ccr sid=\"").write(session_id).write("\" id=\"").write(request_id).write("\" type=\"").write(type).write(
				"\" info=\"").write(info).write("\"/>");
	}

	@Override
	public boolean handle(XmlParser parser) throws Exception {
		Request r = null;
		// A reply whose id matches no pending request, such as one already answered, is consumed
		// and ignored by returning true.
		if ("ccr".equals(parser.getName())) {
			String rid = parser.getAttributeValue("id", "");
			r = get(rid);
			if (r == null) {
				return true;
			}
			// The request is removed and closed before processing, so a second reply with the same
			// id is ignored even if processing throws.
			remove(rid);
			r.close();
			process_ccr(parser, r);
		} else if ("ccu".equals(parser.getName())) {
			String rid = parser.getAttributeValue("id", "");
			r = get(rid);
			if (r == null) {
				return true;
			}
			remove(rid);
			r.close();
			process_ccu(parser, r);
		}

		if (r != null) {
			r.notifySuccess();
		}
		return true;
	}

	@Override
	public String[] getTags() {
		return TAGS;
	}

	private void process_ccr(XmlParser parser, Request r) throws Exception {
		boolean verify = false;
		int rc = 0;
		String ri = null;

		// qty only sizes the list and decides whether the item loop runs. The loop does not count
		// qty down; it stops at the first tag that is not an item start tag.
		int qty = parser.getAttributeValue("qty", 0);
		FastList list = null;

		// A verify request reads no items; its result code and base64 message come from the ccr
		// element itself.
		if (r.params[1] == TYPE_VERIFY) {
			qty = 0;
			verify = true;
			rc = parser.getAttributeValue("rc", 0);
			ri = parser.getAttributeValueBase64("rm");
		}

		list = new FastList(qty);

		boolean looping = true;
		while (looping && qty != 0) {
			int event = parser.nextTag();
			// 2 is the start-tag event
			if (event == 2 && "item".equals(parser.getName())) {
				String type = parser.getAttributeValue("type", "");
				// A trigger item turns the reply into a verify result and adds no account. Here rm
				// is read as plain text rather than base64.
				if ("trigger".equals(type)) {
					verify = true;
					rc = parser.getAttributeValue("rc", 0);
					ri = parser.getAttributeValue("rm", "");
					parser.nextTag();
					continue;
				}

				parser.nextTag();
				DataMap data = new DataMap();
				list.addElement(data);

				String value;

				// name
				String name = parser.getBase64Text("an");
				data.set(EmailConfiguration.EKEY_ACCOUNT_NAME, name);
				// The name is also kept under key Integer.MAX_VALUE, outside the
				// EmailConfiguration key range.
				data.set(Integer.MAX_VALUE, name);

				// email address
				data.set(EmailConfiguration.EKEY_EMAIL_ADDRESS, parser.getText("ea"));
				// login
				data.set(EmailConfiguration.EKEY_EMAIL_USER, parser.getText("eu"));
				// password
				value = parser.getText("ep");

				// The server type maps as follows: popa gives -3, imapa and exchange give -4, and
				// anything else is stored as sent. Below, pop, imap and exchange are then set to
				// -5, so exchange ends as -5.
				String st = parser.getText("st");
				if (st.equals("popa")) {
					value = "-3";
				} else if (st.equals("imapa")) {
					value = "-4";
				} else if (st.equals("exchange")) {
					value = "-4";
				} else {
					value = st;
				}
				// The ep text read above was already replaced in value; the stored password is an
				// empty string.
				data.set(EmailConfiguration.EKEY_EMAIL_PASSWORD, "");
				data.set(EmailConfiguration.EKEY_SERVER_TYPE, value);
				if ("pop".equals(st) || "imap".equals(st) || "exchange".equals(st)) {
					data.set(EmailConfiguration.EKEY_SERVER_TYPE, "-5");
					// port
					data.set(EmailConfiguration.EKEY_IN_PORT, parser.getText("ip"));
					// server
					data.set(EmailConfiguration.EKEY_IN_SERVER, parser.getBase64Text("is"));
					// server_type2

					int st2 = 0;
					// st2 is 0 for pop and 2 for imap or exchange, plus 1 when il is "1". For
					// example, pop with il "1" gives 1, and imap with il "1" gives 3.
					if (!"pop".equals(st)) {
						st2 = 2;
					}

					String is = parser.getText("il");
					if ("1".equals(is)) {
						st2++;
					}

					data.set(EmailConfiguration.EKEY_SERVER_TYPE2, st2);

					// local inbound server ssl
					data.set(EmailConfiguration.EKEY_IN_SSL, is);
					// remote outbound
					data.set(EmailConfiguration.EKEY_SMTP_SERVER, parser.getBase64Text("ss"));
					// smtp auth
					data.set(EmailConfiguration.EKEY_SMTP_AUTH, parser.getText("sa"));
					// outbound smtp port
					data.set(EmailConfiguration.EKEY_SMTP_PORT, parser.getText("sp"));
					// smtp user
					data.set(EmailConfiguration.EKEY_SMTP_USER, parser.getText("su"));
					// smtp password
					value = parser.getText("pw");
					data.set(EmailConfiguration.EKEY_SMTP_PASSWORD, "");
					// remote outbound ssl
					data.set(EmailConfiguration.EKEY_SMTP_SSL, parser.getText("sl"));
				}

				if ("0".equals(st) && "".equals(data.get(EmailConfiguration.EKEY_ACCOUNT_NAME, ""))) {
					data.set(EmailConfiguration.EKEY_ACCOUNT_NAME, "Hotmail");
				}
				
				// anti-spam flag
				data.set(EmailConfiguration.EKEY_ANTI_SPAM_FLAG, parser.getText("as"));
				data.set(EmailConfiguration.EKEY_ANTI_SPAM_DELETE_ON_SERVER, parser.getText("ds"));
				// delete sync
				data.set(EmailConfiguration.EKEY_DELETE_SYNC_FLAG, parser.getText("sd"));
			} else {
				looping = false;
			}
		}

		r.notifySuccess();
		
		PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
		if (verify) {
			// A verify result carries the caller's wparam, the result code, the message and the
			// object from params_o[2]. Otherwise the listener gets the DataMap list, which is
			// empty when qty was 0 or no item came.
			service.getQueue().postMessage(r.listener, r.msg, r.params[0], rc, 0, ri, r.params_o[2], null);
		} else {
			service.getQueue().postMessage(r.listener, r.msg, r.params[0], 0, 0, list, null, null);
		}
	}

	public void process_ccu(XmlParser parser, Request r) throws Exception {
		// rm is tried as base64 first; only when that yields null is it read as plain text.
		String info = parser.getAttributeValueBase64("rm");
		int code = parser.getAttributeValue("rc", 0);

		if (info == null) {
			info = parser.getAttributeValue("rm", "");
		}

		r.notifySuccess();
		
		PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
		service.getQueue().postMessage(r.listener, r.msg, r.params[0], code, 0, r.user, info, null);
	}
}
