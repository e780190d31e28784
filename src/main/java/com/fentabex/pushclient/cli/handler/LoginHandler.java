/*
 * Sends the login packet and handles the server's login reply, which is one start tag followed by
 * child URL tags. handle() picks one of three outcomes from the root tag's attributes. A session
 * id of "0" or the wipe-out code stops the stream and posts a message to the service queue. A
 * non-zero route port saves the new route and reconnects. Otherwise process_login copies the
 * attributes into an integer-keyed DataMap, maps the child tags onto SERVICE_REG keys, hands the
 * map to the stream, queues an "up" packet and posts message 10003. install() must run before a
 * reply with a route port arrives, because that branch uses the installed service.
 */
package com.fentabex.pushclient.cli.handler;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.cli.PacketHandler;
import com.fentabex.pushclient.cli.SessionInfo;
import com.fentabex.pushclient.cli.Stream;
import com.fentabex.pushclient.packet.PacketBuilder;
import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.pushclient.service.ServiceInfo;
import com.fentabex.pushclient.xml.XmlParser;
import com.syvino.mobile.util.DataMap;

public class LoginHandler extends PacketHandler {

	/**
	 * Parallel to SERVICE_REG: a child tag named SERVICE_NAMES[i] is stored under SERVICE_REG[i],
	 * so both arrays must keep the same length and order.
	 */
	private static final String[] SERVICE_NAMES = { "murl", "curl", "surl", "help", "tone", "setup", "write", "sent", "call", "cd", "econn", "null", "fu", "sc", "dc" };

	/**
	 * Each key stores the URL path, and key + 1 stores its dyn flag, so keys in this table must
	 * stay at least two apart.
	 */
	private static final int[] SERVICE_REG = { 1010, 1020, 1030, 1040, 1050, 1060, 1070, 1090, 1110, 1120, 1130, 1140, 1150, 1160, 1162 };

	/**
	 * These four flags are passed unchanged into createLogin. This class never assigns them, so
	 * they stay false unless set from the same package.
	 */
	boolean cap_agreement_ok;

	boolean cap_initial_login;

	boolean cap_initiate_rim;

	boolean cap_sms_wakeup;

	private PushClientService service;

	public LoginHandler(Stream stream) {
		this.stream = stream;
	}

	/**
	 * Only sends; the reply is parsed later by handle(). phone_ccode falls back to an empty string
	 * when the property is absent.
	 */
	public void login(String username, String password) {
		stream.send(PacketBuilder.createLogin(username, password, ApplicationContext.getProperty("microedition.platform"),
				ApplicationContext.getProperty("phone_ccode", ""), ApplicationContext.getProperty("pushclient.version"), cap_sms_wakeup, cap_agreement_ok,
				cap_initial_login, cap_initiate_rim));
	}

	public void install(PushClientService service) {
		this.service = service;
	}

	protected String[] getTags() {

		return new String[0];
	}

	/**
	 * Returns false only on the reroute branch, while the stream reconnects; every other outcome
	 * returns true.
	 */
	public boolean handle(XmlParser parser) throws Exception {

		parser.nextTag();

		SessionInfo session_info = new SessionInfo();
		// A missing sid counts as "0", which takes the failure branch below.
		session_info.id = parser.getAttributeValue("sid", "0");
		String msg = parser.getAttributeValueBase64("msg");
		// Defaults to -1 when absent; on the "0" branch it is forwarded as the first integer of
		// message 10002.
		int code = parser.getAttributeValue("code", -1);

		if ("0".equals(session_info.id)) {

			stream.stop();

			PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
			service.getQueue().postMessage(900001, 10002, code, 0, msg, null, null);
		} else {

			// The wipe-out code is checked even with a valid session id, and it ends handling
			// before any route or login data is read.
			if (code == LoginHandlerC.LOGIN_RESULT_SECURITY_WIPE_OUT) {

				stream.stop();

				PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
				service.getQueue().postMessage(900001, 10001, 0, 0, null, null, null);
				return true;
			}

			// A non-zero rport applies the route to the stream and persists it under keys 1700 and
			// 1701 before reconnecting.
			int route_port = parser.getAttributeValue("rport", 0);

			if (route_port != 0) {

				String route_ip = parser.getAttributeValue("rip", "");

				stream.set_server_info(null, -1, null, -1, route_ip, route_port);

				DataMap service_info = this.service.get_service_info();

				service_info.set(1700, route_ip);
				service_info.set(1701, route_port);

				this.service.save_service_info();

				stream.invoke(900001, 1003, 0, 0, null, null, null);
				stream.reconnect();
				return false;
			}
			// The parser is still on the root tag here, which process_login relies on for its
			// attribute reads.
			process_login(parser, msg, session_info);
		}
		return true;
	}

	/**
	 * Must be entered while the parser is on the root tag; the first nextTag() below then moves
	 * into the child URL tags.
	 */
	private void process_login(XmlParser parser, String msg, SessionInfo session_info) throws Exception {

		ServiceInfo si = new ServiceInfo();

		// extract data from xml response
		String username = parser.getAttributeValueBase64("b64");
		session_info.username = username;

		// The username is taken from base64 b64, then base64 uname, then plain uname, with an
		// empty-string default.
		if (username == null) {
			session_info.username = parser.getAttributeValueBase64("uname");
		}

		if (session_info.username == null) {
			session_info.username = parser.getAttributeValue("uname", "");
		}

		DataMap map = new DataMap();
		map.set(104, session_info.username);

		map.set(1200, parser.getAttributeValue("clu", ""));
		map.set(1201, parser.getAttributeValue("llu", ""));
		map.set(1203, parser.getAttributeValue("nlu", ""));
		map.set(1204, parser.getAttributeValue("tlu", ""));

		// Not read from the reply; always Integer.MAX_VALUE.
		map.set(1205, Integer.MAX_VALUE);
		map.set(1403, parser.getAttributeValue("iv", ""));

		map.set(100, parser.getAttributeValue("ip", ""));
		map.set(101, parser.getAttributeValue("acc", ""));
		map.set(102, parser.getAttributeValue("eqty", 0));

		map.set(103, parser.getAttributeValue("accs", ""));
		map.set(200, parser.getAttributeValueBase64("esv"));

		// agm is not stored in the map; it travels as the second object of the final 10003
		// message.
		String agm = parser.getAttributeValueBase64("agm");

		// instant messages
		map.set(400, parser.getAttributeValue("ilu", ""));
		map.set(401, parser.getAttributeValueBase64("im"));

		// mea, mua and maa default to 5 when absent.
		map.set(500, parser.getAttributeValue("mea", 5));
		map.set(501, parser.getAttributeValue("mua", 5));
		map.set(502, parser.getAttributeValue("maa", 5));

		map.set(1300, parser.getAttributeValue("pc", ""));
		map.set(1302, parser.getAttributeValue("plu", ""));

		// notifier/indicator aliases
		map.set(1400, parser.getAttributeValue("pa", ""));
		map.set(1401, parser.getAttributeValue("da", ""));
		map.set(1402, parser.getAttributeValue("ca", ""));

		// setting timezone
		map.set(1500, parser.getAttributeValue("tz", ""));

		map.set(1800, parser.getAttributeValue("rc", ""));
		map.set(1801, parser.getAttributeValue("ic", ""));

		map.set(1171, parser.getAttributeValue("cr", 0));

		parser.nextTag();
		// 2 = start tag
		while (parser.getEventType() == 2) {

			String url_name = parser.getName();

			if ("fu".equals(url_name)) {
				// sl is in kilobytes and defaults to 2048; key 600 holds bytes, e.g. sl=4 gives
				// 4096 and a missing sl gives 2097152.
				int size = parser.getAttributeValue("sl", 2048);
				size *= 1024;
				map.set(600, size);
			}

			int url_dyn = parser.getAttributeValue("dyn", 0);
			// nextText consumes the tag's text and leaves the parser on its end tag, so the
			// nextTag at the bottom moves to the next sibling or ends the loop.
			String url_path = parser.nextText();

			// Unknown tag names are skipped. A known tag stores its path under the key and its dyn
			// flag, as a string, under key + 1; e.g. <cd dyn="1">p</cd> sets 1120="p" and
			// 1121="1".
			for (int i = 0; i < SERVICE_NAMES.length; i++) {
				String name = SERVICE_NAMES[i];
				if (name.equals(url_name)) {
					map.set(SERVICE_REG[i], url_path);
					map.set(SERVICE_REG[i] + 1, String.valueOf(url_dyn));
					break;
				}
			}

			parser.nextTag();
		}

		// The map and session go to the stream before the up packet is built, and create_up reads
		// stream.session_info.id rather than the local session_info.
		stream.invoke(900001, 1002, 0, 0, map, session_info, null);

		// attach stats configuration into "up" packet, so that we don't need to extra up packet for it
		PushClientService service = (PushClientService) ApplicationContext.getAttribute("app.serv");
		// map is reused for configuration set 2; each flag and interval defaults to false and 10
		// when absent.
		map = service.configuration.get_configuration(2);
		stream.queuePacket(PacketBuilder.create_up(stream.session_info.id, map.get(1000, false), map.get(1001, 10), map.get(2000, false), map.get(2001, 10),
				map.get(3000, false), map.get(3001, 10)));

		service.getQueue().postMessage(900001, 10003, 0, 0, msg, agm, null);

	}
}
