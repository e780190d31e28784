// Stand-in push server: a user's contacts, calendar, tasks, notes and groups, with the sync ids
// that the client's <profile> asks from and its <ciu> changes.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PimStore {

	/** The child tags of an item of each type, in the order the client reads them. */
	static final Map<String, String[]> FIELDS = new HashMap<String, String[]>();

	static {
		FIELDS.put("contact", "nm lm cm ea jt mn hn on os fn oa ci sp zp cr wa ia nt db an oi md".split(" "));
		FIELDS.put("calendar", "sj lo sd ed nt er rm at oi".split(" "));
		FIELDS.put("task", "sj sd ed pr st cp nt oi".split(" "));
		FIELDS.put("note", "sj bd cd md oi".split(" "));
	}

	/** Fields given in plain text rather than Base64. */
	private static final String PLAIN = " db an md sd ed er rm pr st cp cd ";

	/** One item: its fields as sent (Base64 where the protocol has it), and when it last changed. */
	public static class Item {
		public final String id;
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		long changed;
		boolean deleted;

		Item(String id) {
			this.id = id;
		}

		/** A field's text, decoded. */
		public String text(String tag) {
			String value = fields.getOrDefault(tag, "");
			return PLAIN.contains(" " + tag + " ") ? value : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
		}
	}

	private long clock;

	private final Map<String, Map<String, Item>> items = new HashMap<String, Map<String, Item>>();

	private Map<String, Item> of(String type) {
		return items.computeIfAbsent(type, t -> new LinkedHashMap<String, Item>());
	}

	/** The sync id after the latest change: ids compare as strings, so they are zero-padded. */
	public synchronized String syncid() {
		return String.format("%010d", clock);
	}

	/** The live items of a type. */
	public synchronized Map<String, Item> live(String type) {
		Map<String, Item> out = new LinkedHashMap<String, Item>();
		for (Item item : of(type).values()) if (!item.deleted) out.put(item.id, item);
		return out;
	}

	/** Adds or changes an item; plain texts are given for the Base64 fields. */
	public synchronized Item put(String type, String id, Map<String, String> texts) {
		Map<String, String> raw = new HashMap<String, String>();
		for (Map.Entry<String, String> field : texts.entrySet()) raw.put(field.getKey(), PLAIN.contains(" " + field.getKey() + " ") ? field.getValue()
				: Base64.getEncoder().encodeToString(field.getValue().getBytes(StandardCharsets.UTF_8)));
		return apply(type, "Update", id, raw);
	}

	/** A change as the client's ciu carries it: act Add, Update or Del. */
	synchronized Item apply(String type, String act, String id, Map<String, String> raw) {
		Item item = of(type).computeIfAbsent(id, Item::new);
		item.changed = ++clock;
		item.deleted = "Del".equals(act);
		item.fields.clear();
		for (String tag : FIELDS.get(type)) item.fields.put(tag, raw.getOrDefault(tag, ""));
		return item;
	}

	/** The siu answer: every item of the type changed after the client's sync id. */
	synchronized String siu(String rid, String type, String since) {
		StringBuilder xml = new StringBuilder("<siu id=\"" + rid + "\" type=\"" + type + "\" syncid=\"" + syncid() + "\" mr=\"0\">");
		long after = since.isEmpty() ? -1 : Long.parseLong(since);
		for (Item item : of(type).values()) {
			if (item.changed <= after) continue;
			if (item.deleted) {
				xml.append("<item act=\"Del\" id=\"").append(item.id).append("\"/>");
				continue;
			}
			xml.append("<item act=\"Update\" id=\"").append(item.id).append("\" tag=\"\">");
			for (Map.Entry<String, String> field : item.fields.entrySet())
				xml.append('<').append(field.getKey()).append('>').append(field.getValue()).append("</").append(field.getKey()).append('>');
			xml.append("</item>");
		}
		return xml.append("</siu>").toString();
	}
}
