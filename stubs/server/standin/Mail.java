// Stand-in push server: one mail in a user's mailbox, and the <item> the client's
// PushMessageHandler reads for it.
package standin;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class Mail {

	/** How much of a body the push carries; the rest is read more. */
	public static final int PUSHED_BODY = 200;

	private static final AtomicInteger IDS = new AtomicInteger();

	public final String id = "M" + IDS.incrementAndGet();
	/** mail, usr (feeds) or sys (admin). */
	public String type = "mail";
	public String fromName = "";
	public String from = "";
	public String to = "";
	public String cc = "";
	/** Blind copies: delivered, never shown. */
	public String bcc = "";
	public String subject = "";
	public String body = "";
	public String account = "";
	public final Date date = new Date();
	public final List<Attachment> attachments = new ArrayList<Attachment>();
	/** read, unread, saved, spam or del, as the client's csu left it. */
	public volatile String state = "unread";
	/** Acknowledged by the client: pushed and filed. */
	public volatile boolean acked;

	public static class Attachment {
		public final String name;
		public final String type;
		public final byte[] data;

		public Attachment(String name, String type, byte[] data) {
			this.name = name;
			this.type = type;
			this.data = data;
		}
	}

	/** A copy for another mailbox. */
	public Mail copy() {
		Mail copy = new Mail();
		copy.type = type;
		copy.fromName = fromName;
		copy.from = from;
		copy.to = to;
		copy.cc = cc;
		copy.subject = subject;
		copy.body = body;
		copy.account = account;
		copy.attachments.addAll(attachments);
		return copy;
	}

	String item(String base) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
		day.setTimeZone(TimeZone.getTimeZone("GMT"));
		time.setTimeZone(TimeZone.getTimeZone("GMT"));
		boolean more = body.length() > PUSHED_BODY;
		StringBuilder xml = new StringBuilder("<item type=\"" + type + "\" mf=\"" + (more ? 1 : 0) + "\">");
		xml.append("<id rc=\"0\">").append(id).append("</id>");
		xml.append("<sender>").append(PushServer.b64(fromName)).append("</sender>");
		xml.append("<from>").append(escape(from)).append("</from>");
		if ("mail".equals(type)) {
			xml.append("<to>").append(PushServer.b64(to)).append("</to><cc>").append(PushServer.b64(cc)).append("</cc>");
			xml.append("<ru>").append(escape(base + "/reply?id=" + id + "&func=")).append("</ru><r1/><r2/>");
		}
		xml.append("<date>").append(day.format(date)).append("</date><time zone=\"+00:00\">").append(time.format(date)).append("</time>");
		xml.append("<subj>").append(PushServer.b64(subject)).append("</subj>");
		xml.append("<msg hu=\"").append(escape(base + "/mail.html?id=" + id)).append("\" hs=\"\">")
				.append(PushServer.b64(more ? body.substring(0, PUSHED_BODY) : body)).append("</msg>");
		if ("mail".equals(type)) {
			int size = 0;
			StringBuilder att = new StringBuilder();
			for (int i = 0; i < attachments.size(); i++) {
				Attachment a = attachments.get(i);
				size += a.data.length;
				if (i > 0) att.append('\t');
				att.append(PushServer.b64(a.name)).append('|').append(a.type).append('|').append((a.data.length + 1023) / 1024).append('|')
						.append(base).append("/att?id=").append(id).append("&idx=").append(i).append('|')
						.append(a.type.startsWith("image/") || a.type.startsWith("text/") ? 1 : 0);
			}
			xml.append("<size>").append(size).append("</size><att>").append(att.length() == 0 ? "0" : escape(att.toString())).append("</att><acc>").append(escape(account)).append("</acc>");
		} else if ("usr".equals(type)) {
			xml.append("<feed/>");
		}
		xml.append("<ht/>");
		if ("usr".equals(type)) xml.append("<x2/>");
		return xml.append("</item>").toString();
	}

	/** The mail as the HTML page its hu URL serves. */
	public String html() {
		return "<html><body><h3>" + escape(subject) + "</h3><p>From: " + escape(fromName + " <" + from + ">") + "</p><pre>"
				+ escape(body) + "</pre></body></html>";
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String utf8(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}
}
