// Stand-in push server: the call/SMS service (requests, history, delivery reports) and the account
// points (balance, charges and transfers, history) of the users.
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class Vas {

	/** One call, SMS or point history entry, with the sync id that it came at. */
	public static class Entry {
		public final Map<String, String> fields;
		final long seq;

		Entry(Map<String, String> fields, long seq) {
			this.fields = fields;
			this.seq = seq;
		}

		/** Writes the entry as an item element whose attributes are its fields. */
		void item(StringBuilder xml) {
			xml.append("<item");
			for (Map.Entry<String, String> field : fields.entrySet())
				xml.append(' ').append(field.getKey()).append("=\"").append(Mail.escape(field.getValue())).append('"');
			xml.append("/>");
		}
	}

	private final StandInServers servers;

	private long clock;

	Vas(StandInServers servers) {
		this.servers = servers;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * A call or SMS request (cpr): a destination that is no phone number is refused with a message;
	 * a check (rm C) or a subscription (R) only answers, anything else is placed, kept in the
	 * history and, for an SMS, reported delivered.
	 */
	synchronized String cpr(StandInServers.Account account, XmlPullParser in) throws Exception {
		String rid = in.getAttributeValue(null, "id");
		String mode = in.getAttributeValue(null, "rm");
		String b = String.valueOf(in.getAttributeValue(null, "b"));
		if (!"R".equals(mode) && !b.matches("\\+?[0-9]{3,15}")) {
			return "<cpr id=\"" + rid + "\" rc=\"2\" rm=\"" + PushServer.b64("The destination " + b + " is not a phone number.") + "\"/>";
		}
		if (mode == null || "D".equals(mode)) {
			Map<String, String> call = new java.util.LinkedHashMap<String, String>();
			for (String name : new String[] { "aid", "type", "a", "an", "b", "bn", "c", "msg" }) {
				String value = in.getAttributeValue(null, name);
				if (value != null) call.put(name, value);
			}
			call.put("it", now());
			call.put("sdt", now());
			call.put("stat", "0");
			call.put("tc", "3".equals(call.get("type")) ? "0.10" : "0.50");
			account.calls.add(new Entry(call, ++clock));
			if ("3".equals(call.get("type"))) {
				// the carrier's delivery report comes a little after the answer
				java.util.concurrent.CompletableFuture.delayedExecutor(500, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
					try {
						servers.push.tell(account, "<spu id=\"" + call.get("aid") + "\" stat=\"0\" type=\"3\"/>");
					} catch (java.io.IOException e) {
						// the client went away
					}
				});
			}
		}
		return "<cpr id=\"" + rid + "\" rc=\"0\" rm=\"\"/>";
	}

	/** A direct call placed by HTTP form: the answer is a Response with a StatusCode. */
	synchronized String dcall(StandInServers.Account account, Map<String, Object> form) {
		String b = String.valueOf(form.get("BNo"));
		String ref = String.valueOf(form.get("ref"));
		if (!b.matches("\\+?[0-9]{3,15}")) return "<Response ref=\"" + ref + "\"><StatusCode>2</StatusCode></Response>";
		Map<String, String> call = new java.util.LinkedHashMap<String, String>();
		call.put("aid", ref);
		call.put("type", "11");
		call.put("a", String.valueOf(form.get("ANo")));
		call.put("b", b);
		call.put("it", now());
		call.put("sdt", now());
		call.put("stat", "0");
		account.calls.add(new Entry(call, ++clock));
		return "<Response ref=\"" + ref + "\"><StatusCode>0</StatusCode></Response>";
	}

	/** The call or SMS history of a type after the client's sync id (cpq). */
	synchronized String cpq(StandInServers.Account account, String rid, String type, String since) {
		long after = since == null || since.isEmpty() ? 0 : Long.parseLong(since);
		StringBuilder xml = new StringBuilder("<cpq id=\"" + rid + "\" type=\"" + type + "\" syncid=\"" + clock + "\">");
		for (Entry entry : account.calls) {
			if (entry.seq <= after || !type.equals(entry.fields.get("type"))) continue;
			entry.item(xml);
		}
		return xml.append("</cpq>").toString();
	}

	/**
	 * A points request (ctr): T transfers to the user named in o, any other type is a charge, filed
	 * as a subscription charge (S); the sender's balance must cover it.
	 */
	synchronized String ctr(StandInServers.Account account, XmlPullParser in) throws Exception {
		String rid = in.getAttributeValue(null, "id");
		String type = in.getAttributeValue(null, "type");
		int amount = Integer.parseInt(in.getAttributeValue(null, "p"));
		String message = in.getAttributeValue(null, "msg") == null ? "" : in.getAttributeValue(null, "msg");
		StandInServers.Account other = "T".equals(type) ? servers.accounts.get(in.getAttributeValue(null, "o")) : null;
		String refusal = "T".equals(type) && other == null ? "No such user." : transfer(account, other, amount, message);
		if (refusal != null) return "<ctr id=\"" + rid + "\" rc=\"1\" p=\"" + account.points + "\" rm=\"" + PushServer.b64(refusal) + "\"/>";
		return "<ctr id=\"" + rid + "\" rc=\"0\" p=\"" + account.points + "\" nb=\"" + clock + "\" ne=\"" + account.pointsExpiry + "\" rm=\"\"/>";
	}

	/**
	 * Moves points to another user, or charges them (S) when there is none; both sides get a history
	 * entry and the receiver's client is told (stu). Returns the refusal, or null when done.
	 */
	public synchronized String transfer(StandInServers.Account from, StandInServers.Account to, int amount, String message) throws java.io.IOException {
		if (amount <= 0 || amount > from.points) return "Not enough points.";
		from.points -= amount;
		point(from, "P" + (clock + 1), to == null ? "S" : "O", "-" + amount, to == null ? "" : to.email, message);
		if (to != null) {
			to.points += amount;
			point(to, "P" + (clock + 1), "R", String.valueOf(amount), from.email, message);
			servers.push.tell(to, "<stu id=\"" + clock + "\" syncid=\"" + clock + "\"/>");
		}
		return null;
	}

	private void point(StandInServers.Account account, String aid, String type, String points, String to, String message) {
		Map<String, String> entry = new java.util.LinkedHashMap<String, String>();
		entry.put("aid", aid);
		entry.put("type", type);
		entry.put("a", account.email);
		entry.put("b", to);
		entry.put("p", points);
		entry.put("msg", message);
		entry.put("dt", now());
		account.pointHistory.add(new Entry(entry, ++clock));
	}

	/** The points history after the client's sync id (ctq). */
	synchronized String ctq(StandInServers.Account account, String rid, String since) {
		long after = since == null || since.isEmpty() ? 0 : Long.parseLong(since);
		StringBuilder xml = new StringBuilder("<ctq id=\"" + rid + "\" syncid=\"" + clock + "\">");
		for (Entry entry : account.pointHistory) {
			if (entry.seq <= after) continue;
			entry.item(xml);
		}
		return xml.append("</ctq>").toString();
	}

	static List<Entry> list() {
		return new CopyOnWriteArrayList<Entry>();
	}
}
