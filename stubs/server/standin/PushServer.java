// Stand-in for the push-mail server, speaking the client's protocol (../shared/PROTOCOL.md): the
// plain handshake with its Diffie-Hellman exchange, the login, then zlib+AES+Base64 blocks both ways.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class PushServer {

	private static final BigInteger P = BigInteger.valueOf(197);

	private static final SecureRandom RANDOM = new SecureRandom();

	/** The terms the login answer carries; the client shows them once. */
	public static final String TERMS = "Terms of use: mail is pushed to this device while you are signed in.";

	private final StandInServers servers;

	private final ServerSocket server;

	public final List<Session> sessions = new CopyOnWriteArrayList<Session>();

	PushServer(StandInServers servers, int port) throws IOException {
		this.servers = servers;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Session session = new Session(server.accept());
					sessions.add(session);
					new Thread(session::run, "stand-in push session").start();
				} catch (IOException e) {
					return;
				}
			}
		}, "stand-in push server");
		accept.setDaemon(true);
		accept.start();
	}

	/** Stops listening: clients can no longer reach the push server. */
	public void close() throws IOException {
		server.close();
	}

	/** Sends a packet to the user's signed-in sessions. */
	public void tell(StandInServers.Account account, String xml) throws IOException {
		for (Session session : sessions) {
			if (session.account == account && session.sid != null) session.send(xml);
		}
	}

	/** Pushes an ads item with one inline banner image to the user's signed-in sessions. */
	public void pushAds(StandInServers.Account account, String id, String link) throws IOException {
		String image = Base64.getEncoder().encodeToString(HttpSide.banner());
		tell(account, "<pushmsg><item type=\"ads\" cc=\"1\" rp=\"0\" ts=\"30\" fc=\"16711680\" ed=\"\"><id>" + id + "</id><ad at=\"1\" pt=\"png\" u=\""
				+ Mail.escape(link) + "\" fn=\"banner.png\">" + image + "</ad></item></pushmsg>");
	}

	/** Pushes a mail to the user's signed-in sessions, when their settings let that type through. */
	public void push(StandInServers.Account account, Mail mail) throws IOException {
		int[] setting = account.alerts.get(mail.type);
		if (setting != null && setting[0] == 0) return;
		for (Session session : sessions) {
			if (session.account == account && session.sid != null) session.send("<pushmsg>" + mail.item(servers.http.base()) + "</pushmsg>");
		}
	}

	static String md5hex(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String b64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** One client connection. */
	public class Session {

		private final Socket socket;

		private OutputStream out;

		private Cipher encrypt;

		private Cipher decrypt;

		public StandInServers.Account account;

		public String sid;

		Session(Socket socket) {
			this.socket = socket;
		}

		void run() {
			try {
				out = socket.getOutputStream();
				XmlPullParser in = new KXmlParser();
				in.setInput(socket.getInputStream(), "ISO-8859-1");
				for (int event = in.next(); event != XmlPullParser.END_DOCUMENT; event = in.next()) {
					if (event != XmlPullParser.START_TAG || in.getDepth() != 1) continue;
					switch (in.getName()) {
					case "start": handshake(in); break;
					case "login": login(in); break;
					case "x": packet(decryptBlock(in.nextText())); break;
					}
				}
			} catch (Exception e) {
				// the client went away
			} finally {
				sessions.remove(this);
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		private void handshake(XmlPullParser in) throws Exception {
			BigInteger g = new BigInteger(md5hex(in.getAttributeValue(null, "name")), 16).mod(P);
			BigInteger secret = BigInteger.ONE;
			StringBuilder proc = new StringBuilder("<proc code=\"0\"");
			for (int i = 1; i <= 3; i++) {
				BigInteger y = new BigInteger(62, RANDOM);
				proc.append(" dh").append(i).append("=\"").append(g.modPow(y, P)).append('"');
				secret = secret.multiply(new BigInteger(in.getAttributeValue(null, "dh" + i)).modPow(y, P));
			}
			byte[] key = md5hex(secret.toString()).substring(16, 32).getBytes(StandardCharsets.US_ASCII);
			encrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");
			encrypt.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			decrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");
			decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			writePlain(proc.append("/>\n").toString());
		}

		private void login(XmlPullParser in) throws Exception {
			String name = "";
			String pass = "";
			while (!(in.next() == XmlPullParser.END_TAG && "login".equals(in.getName()))) {
				if (in.getEventType() != XmlPullParser.START_TAG) continue;
				if ("name".equals(in.getName())) name = in.nextText();
				else if ("pass".equals(in.getName())) pass = in.nextText();
			}
			decrypt.doFinal(Base64.getDecoder().decode(pass));
			account = servers.accounts.get(name);
			if (account == null) {
				send("<login><r sid=\"0\" code=\"2\" msg=\"" + b64("Unknown user " + name) + "\"/></login>");
				return;
			}
			sid = Integer.toHexString(RANDOM.nextInt());
			account.logins.incrementAndGet();
			String base = servers.http.base();
			StringBuilder answer = new StringBuilder("<login><r sid=\"" + sid + "\" code=\"1\" msg=\"" + b64("Welcome") + "\" agm=\"" + b64(TERMS)
					+ "\" b64=\"" + b64(account.email) + "\" accs=\"" + String.join(",", account.mailAccounts.keySet()) + "\" pc=\"" + account.plugins + "\" rc=\"" + account.region + "\" clu=\"" + account.pim.syncid() + "\" llu=\"" + account.pim.syncid()
					+ "\" tlu=\"" + account.pim.syncid() + "\" nlu=\"" + account.pim.syncid() + "\">");
			for (String url : new String[] { "murl", "curl", "surl", "help", "tone", "setup", "write", "sent", "call", "cd", "econn", "fu", "sc", "dc" }) {
				// the URLs with dyn="1" get the session id appended by the client
				answer.append('<').append(url).append(" dyn=\"1\">").append(base).append('/').append(url).append("?u=").append(account.id)
						.append("</").append(url).append('>');
			}
			send(answer.append("</r></login>").toString());
			StringBuilder pending = new StringBuilder();
			List<Mail> waiting = new java.util.ArrayList<Mail>();
			for (Mail mail : account.mailbox) {
				int[] setting = account.alerts.get(mail.type);
				if (!mail.acked && (setting == null || setting[0] == 1)) waiting.add(mail);
			}
			// the newest up to the maximum the client's <up> set for each type
			for (int i = 0; i < waiting.size(); i++) {
				int[] setting = account.alerts.get(waiting.get(i).type);
				int newer = 0;
				for (int j = i + 1; j < waiting.size(); j++) if (waiting.get(j).type.equals(waiting.get(i).type)) newer++;
				if (setting == null || newer < setting[1]) pending.append(waiting.get(i).item(base));
			}
			if (pending.length() > 0) send("<pushmsg>" + pending + "</pushmsg>");
		}

		/** One decrypted client packet. */
		private void packet(String xml) throws Exception {
			if (xml.trim().isEmpty()) return;
			XmlPullParser in = new KXmlParser();
			in.setInput(new ByteArrayInputStream(xml.getBytes(StandardCharsets.ISO_8859_1)), "ISO-8859-1");
			in.nextTag();
			switch (in.getName()) {
			case "up":
				while (in.next() != XmlPullParser.END_DOCUMENT) {
					if (in.getEventType() == XmlPullParser.START_TAG && "alert".equals(in.getName())) {
						String type = in.getAttributeValue(null, "type");
						in.nextTag();
						account.alerts.put(type, new int[] { Integer.parseInt(in.getAttributeValue(null, "push")),
								Integer.parseInt(in.getAttributeValue(null, "max")) });
					}
				}
				break;
			case "logout":
				socket.close();
				break;
			case "ack":
				in.nextTag();
				Mail acked = account.find(in.getAttributeValue(null, "id"));
				if (acked != null) acked.acked = true;
				break;
			case "csu": {
				String rid = in.getAttributeValue(null, "id");
				in.nextTag();
				String act = in.getAttributeValue(null, "act");
				String type = in.getAttributeValue(null, "type");
				String ids = in.nextText();
				for (String id : ids.split(",")) {
					Mail mail = account.find(id.trim());
					if (mail == null || !mail.type.equals(type)) continue;
					if ("del".equals(act)) account.mailbox.remove(mail);
					else mail.state = act;
				}
				send("<csu id=\"" + rid + "\"><item rc=\"0\">" + ids + "</item></csu>");
				break;
			}
			case "cmr":
				cmr(in);
				break;
			case "qc":
			case "qr":
			case "qf":
				sendMail(in);
				break;
			case "profile": {
				String rid = in.getAttributeValue(null, "id");
				in.nextTag();
				send(account.pim.siu(rid, in.getAttributeValue(null, "type"), in.getAttributeValue(null, "syncid")));
				break;
			}
			case "ciu":
				ciu(in);
				break;
			case "ccr":
				ccr(in);
				break;
			case "cpr":
				send(servers.vas.cpr(account, in));
				break;
			case "cpq":
				send(servers.vas.cpq(account, in.getAttributeValue(null, "id"), in.getAttributeValue(null, "type"), in.getAttributeValue(null, "syncid")));
				break;
			case "ctr":
				send(servers.vas.ctr(account, in));
				break;
			case "ctq":
				send(servers.vas.ctq(account, in.getAttributeValue(null, "id"), in.getAttributeValue(null, "syncid")));
				break;
			case "ccu":
				ccu(in);
				break;
			}
		}

		/**
		 * A mail the user sends: a reply or forward quotes its original, a forward keeps the original's
		 * attachments but those that ra lists, uploaded files join as a1, a2 ..., a contact sent (aai)
		 * is its card from the store; it is delivered and acknowledged.
		 */
		private void sendMail(XmlPullParser in) throws Exception {
			String head = in.getName();
			String rid = in.getAttributeValue(null, "id");
			Mail original = account.find(String.valueOf(in.getAttributeValue(null, "aid")));
			boolean quote = "1".equals(in.getAttributeValue(null, "io")) && original != null;
			Mail mail = new Mail();
			for (int i = 1; in.getAttributeValue(null, "a" + i) != null; i++) {
				Mail.Attachment upload = account.uploads.remove(Mail.utf8(Base64.getDecoder().decode(in.getAttributeValue(null, "a" + i))));
				if (upload != null) mail.attachments.add(upload);
			}
			if ("qf".equals(head) && original != null) {
				java.util.List<String> removed = java.util.Arrays.asList(String.valueOf(in.getAttributeValue(null, "ra")).split(","));
				for (int i = 0; i < original.attachments.size(); i++) if (!removed.contains(String.valueOf(i))) mail.attachments.add(original.attachments.get(i));
			}
			if (in.getAttributeValue(null, "aaf") != null) {
				String name = Mail.utf8(Base64.getDecoder().decode(in.getAttributeValue(null, "aaf")));
				mail.attachments.add(new Mail.Attachment(name, "text/x-vcard", vcard(name, in.getAttributeValue(null, "aai")).getBytes(StandardCharsets.UTF_8)));
			}
			while (in.nextTag() == XmlPullParser.START_TAG) {
				String field = in.getName();
				String text = in.nextText();
				String value = text.isEmpty() ? "" : Mail.utf8(Base64.getDecoder().decode(text));
				switch (field) {
				case "to": mail.to = value; break;
				case "cc": mail.cc = value; break;
				case "bcc": mail.bcc = value; break;
				case "subj": mail.subject = value; break;
				case "msg": mail.body = value; break;
				}
			}
			mail.from = account.email;
			if (quote) {
				mail.body += "\n\n> From: " + original.from + "\n> Subject: " + original.subject + "\n> " + original.body.replace("\n", "\n> ");
			}
			account.sent.add(mail);
			servers.deliver(mail);
			send("<ack>" + rid + "</ack>");
		}

		/** The card of a contact in the user's store (name, e-mail, phones), or of the file name alone when it has none. */
		private String vcard(String name, String id) {
			StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
			PimStore.Item contact = id == null ? null : account.pim.live("contact").get(id);
			if (contact == null) card.append("FN:").append(name.replace(".vcf", "")).append("\r\n");
			else {
				card.append("N:").append(contact.text("lm")).append(';').append(contact.text("nm")).append("\r\nFN:")
						.append((contact.text("nm") + " " + contact.text("lm")).trim()).append("\r\n");
				String[][] lines = { { "ea", "EMAIL;INTERNET" }, { "mn", "TEL;CELL" }, { "hn", "TEL;HOME" }, { "on", "TEL;WORK" } };
				for (String[] line : lines) if (!contact.text(line[0]).isEmpty()) card.append(line[1]).append(':').append(contact.text(line[0])).append("\r\n");
			}
			return card.append("END:VCARD\r\n").toString();
		}

		/** The client's own changes: each item is applied and its id answered. */
		private void ciu(XmlPullParser in) throws Exception {
			String rid = in.getAttributeValue(null, "id");
			String type = in.getAttributeValue(null, "type");
			StringBuilder answer = new StringBuilder();
			while (in.nextTag() == XmlPullParser.START_TAG) {
				String act = in.getAttributeValue(null, "act");
				String id = in.getAttributeValue(null, "id");
				Map<String, String> raw = new HashMap<String, String>();
				while (in.nextTag() == XmlPullParser.START_TAG) raw.put(in.getName(), in.nextText());
				boolean refused = servers.refusePimChanges;
				if (refused) servers.refusedPimChanges.add(id);
				else account.pim.apply(type, act, id, raw);
				answer.append("<item type=\"").append(type).append("\" rc=\"").append(refused ? 1 : 0).append("\">").append(id).append("</item>");
			}
			send("<ciu id=\"" + rid + "\" syncid=\"" + account.pim.syncid() + "\">" + answer + "</ciu>");
		}

		/** The account list, or a verify request's answer. */
		private void ccr(XmlPullParser in) throws IOException {
			String rid = in.getAttributeValue(null, "id");
			if (!"mail".equals(in.getAttributeValue(null, "type"))) {
				send("<ccr id=\"" + rid + "\" rc=\"0\" rm=\"\"/>");
				return;
			}
			StringBuilder xml = new StringBuilder();
			synchronized (account.mailAccounts) {
				for (Map<String, String> fields : account.mailAccounts.values()) {
					String st = fields.getOrDefault("st", "");
					xml.append("<item type=\"mail\"><an>").append(b64(fields.getOrDefault("an", ""))).append("</an><ea>").append(Mail.escape(fields.get("ea")))
							.append("</ea><eu>").append(Mail.escape(fields.getOrDefault("eu", ""))).append("</eu><ep/><st>").append(st).append("</st>");
					if (st.equals("pop") || st.equals("imap") || st.equals("exchange")) {
						xml.append("<ip>").append(fields.getOrDefault("ip", "")).append("</ip><is>").append(b64(fields.getOrDefault("is", ""))).append("</is><il>")
								.append(fields.getOrDefault("il", "")).append("</il><ss>").append(b64(fields.getOrDefault("ss", ""))).append("</ss><sa>")
								.append(fields.getOrDefault("sa", "")).append("</sa><sp>").append(fields.getOrDefault("sp", "")).append("</sp><su>")
								.append(Mail.escape(fields.getOrDefault("su", ""))).append("</su><pw/><sl>").append(fields.getOrDefault("sl", "")).append("</sl>");
					}
					xml.append("<as>").append(fields.getOrDefault("as", "")).append("</as><ds>").append(fields.getOrDefault("ds", ""))
							.append("</ds><sd>").append(fields.getOrDefault("sd", "")).append("</sd></item>");
				}
			}
			send("<ccr id=\"" + rid + "\" qty=\"" + account.mailAccounts.size() + "\">" + xml + "</ccr>");
		}

		/** Adds, updates or deletes an account; an unknown one or an address set up twice is refused. */
		private void ccu(XmlPullParser in) throws Exception {
			String rid = in.getAttributeValue(null, "id");
			String act = in.getAttributeValue(null, "act");
			String info = in.getAttributeValue(null, "info");
			Map<String, String> fields = new java.util.concurrent.ConcurrentHashMap<String, String>();
			while (in.nextTag() == XmlPullParser.START_TAG) {
				String tag = in.getName();
				String text = in.nextText();
				fields.put(tag, "an".equals(tag) && !text.isEmpty() ? Mail.utf8(Base64.getDecoder().decode(text)) : text);
			}
			String refusal = null;
			boolean known = account.mailAccounts.containsKey(info);
			if ("Del".equals(act)) {
				if (!known || info.equals(account.email)) refusal = "This account can not be deleted.";
				else account.mailAccounts.remove(info);
			} else if ("Update".equals(act)) {
				if (!known) refusal = "No such account.";
				else {
					account.mailAccounts.remove(info);
					account.mailAccounts.put(fields.get("ea"), fields);
				}
			} else if (known || account.mailAccounts.containsKey(fields.get("ea"))) {
				refusal = "The account " + fields.get("ea") + " is already set up.";
			} else {
				account.mailAccounts.put(fields.get("ea"), fields);
			}
			send("<ccu id=\"" + rid + "\" rc=\"" + (refusal == null ? 1 : 0) + "\" rm=\"" + (refusal == null ? "" : b64(refusal)) + "\"/>");
		}

		/** Content requests: the rest of a mail's body, or an attachment's preview. */
		private void cmr(XmlPullParser in) throws IOException {
			String rid = in.getAttributeValue(null, "id");
			String type = in.getAttributeValue(null, "type");
			Mail mail = account.find(String.valueOf(in.getAttributeValue(null, "aid")));
			byte[] body = null;
			int np = 0;
			if ("point".equals(type)) {
				body = (account.points + "|" + account.pointsExpiry).getBytes(StandardCharsets.UTF_8);
			} else if (mail != null && "body".equals(type) && mail.body.length() > Mail.PUSHED_BODY) {
				body = mail.body.substring(Mail.PUSHED_BODY).getBytes(StandardCharsets.UTF_8);
				np = 1;
			} else if (mail != null && ("img".equals(type) || "txt".equals(type))) {
				int idx = Integer.parseInt(in.getAttributeValue(null, "idx"));
				if (idx < mail.attachments.size()) body = mail.attachments.get(idx).data;
			}
			if (body == null) {
				send("<cmr id=\"" + rid + "\" rc=\"2\" rm=\"" + b64("No such content") + "\"/>");
			} else {
				send("<cmr id=\"" + rid + "\" rc=\"0\" np=\"" + np + "\">" + Base64.getEncoder().encodeToString(body) + "</cmr>");
			}
		}

		private String decryptBlock(String base64) throws Exception {
			byte[] zipped = decrypt.doFinal(Base64.getDecoder().decode(base64.trim()));
			return new String(new InflaterInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), StandardCharsets.ISO_8859_1);
		}

		/** Sends one packet as an encrypted block line. */
		public synchronized void send(String xml) throws IOException {
			try {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (DeflaterOutputStream z = new DeflaterOutputStream(zipped, new Deflater(9))) {
					z.write(xml.getBytes(StandardCharsets.ISO_8859_1));
				}
				writePlain(Base64.getEncoder().encodeToString(encrypt.doFinal(zipped.toByteArray())) + "\n");
			} catch (java.security.GeneralSecurityException e) {
				throw new IOException(e);
			}
		}

		private synchronized void writePlain(String text) throws IOException {
			out.write(text.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
	}
}
