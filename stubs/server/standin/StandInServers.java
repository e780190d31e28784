// Stand-in for the servers the app talks to, which can't be had here: the mail hub (check_user,
// regpartner), the router (route.cti) and the push-mail server. One HTTP port on 127.0.0.1 answers
// by requested host and path (the app's fixed names reach it through the JVM proxy setting), and
// the push server listens on 127.0.0.1:2948. Users live in memory, and in the file that the system
// property standin.users names, when it is set.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServers {

	public static final int PUSH_PORT = 2948;

	private static StandInServers running;

	/** Crash reports posted to /upload.php, each as its form fields. */
	public final List<Map<String, Object>> crashReports = new CopyOnWriteArrayList<Map<String, Object>>();

	/** How the ad feeds' ads redirect a tap: internal, external, phonelink or weblink. */
	public volatile String adRedirectMode = "internal";

	/** While set, the call/SMS HTTP side gives no answer, so requests must come on the stream. */
	public volatile boolean callHttpDown;

	/** How many of the next file uploads for mail being sent fail (503). */
	public final java.util.concurrent.atomic.AtomicInteger failingUploads = new java.util.concurrent.atomic.AtomicInteger();

	/** While set, the push server refuses (rc 1) the contact, calendar, task and note changes a client sends. */
	public volatile boolean refusePimChanges;

	/** The ids of the PIM changes refused. */
	public final List<String> refusedPimChanges = new CopyOnWriteArrayList<String>();

	/** The ad tracker hits and banner fetches, by path. */
	public final List<String> adHits = new CopyOnWriteArrayList<String>();

	/** Messages logged down through /cti_bin/logdown.php. */
	public final List<String> logs = new CopyOnWriteArrayList<String>();

	/** Registered users by account e-mail. */
	public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();

	public final HttpSide http;

	public final PushServer push;

	/** The call/SMS service and the account points. */
	public final Vas vas = new Vas(this);

	private final Path store;

	private StandInServers(int httpPort) throws IOException {
		String users = System.getProperty("standin.users");
		store = users == null ? null : Paths.get(users);
		if (store != null && Files.exists(store)) {
			for (String email : Files.readAllLines(store, StandardCharsets.UTF_8)) accounts.put(email, new Account(email, accounts.size() + 1));
		}
		http = new HttpSide(this, httpPort);
		push = new PushServer(this, PUSH_PORT);
	}

	/** Starts the servers once in this JVM (later calls return the running ones). */
	public static synchronized StandInServers start(int httpPort) throws IOException {
		if (running == null) running = new StandInServers(httpPort);
		return running;
	}

	/** Sends every plain-http request of this JVM to the HTTP side. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(http.port()));
		System.setProperty("http.nonProxyHosts", "");
	}

	public synchronized Account register(String email) throws IOException {
		Account known = accounts.get(email);
		if (known != null) return known;
		Account account = new Account(email, accounts.size() + 1);
		accounts.put(email, account);
		if (store != null) Files.write(store, (email + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return account;
	}

	/**
	 * Files a copy of the mail in the mailbox of each recipient (to and cc) that has one here and
	 * pushes it to them; returns how many mailboxes took it.
	 */
	public int deliver(Mail mail) throws IOException {
		int delivered = 0;
		for (String recipient : (mail.to + "," + mail.cc + "," + mail.bcc).split(",")) {
			String address = recipient.contains("<") ? recipient.substring(recipient.indexOf('<') + 1, recipient.indexOf('>')) : recipient;
			Account account = accounts.get(address.trim());
			if (account == null) continue;
			Mail copy = mail.copy();
			copy.account = account.email;
			account.mailbox.add(copy);
			push.push(account, copy);
			delivered++;
		}
		return delivered;
	}

	/** Changes an item in a user's store, and tells their signed-in client to sync. */
	public PimStore.Item putPim(Account account, String type, String id, Map<String, String> texts) throws IOException {
		PimStore.Item item = account.pim.put(type, id, texts);
		push.tell(account, "<ssu><item type=\"" + type + "\"/></ssu>");
		return item;
	}

	/** Deletes an item from a user's store, and tells their signed-in client to sync. */
	public void deletePim(Account account, String type, String id) throws IOException {
		account.pim.apply(type, "Del", id, new java.util.HashMap<String, String>());
		push.tell(account, "<ssu><item type=\"" + type + "\"/></ssu>");
	}

	public static void main(String[] args) throws IOException {
		StandInServers servers = start(args.length > 0 ? Integer.parseInt(args[0]) : 8948);
		System.out.println("HTTP side on 127.0.0.1:" + servers.http.port() + ", push server on 127.0.0.1:" + PUSH_PORT);
	}

	/** A registered user and what the servers keep for them. */
	public static class Account {
		public final String email;
		public final int id;
		/** Push on/off and maximum per alert type (mail, usr, sys) as the client's last up set them. */
		public final Map<String, int[]> alerts = new ConcurrentHashMap<String, int[]>();
		/** The user's mail, oldest first. */
		public final List<Mail> mailbox = new CopyOnWriteArrayList<Mail>();
		/** The mail the user sent. */
		public final List<Mail> sent = new CopyOnWriteArrayList<Mail>();
		/** The e-mail accounts the server fetches mail from for the user, by address; the user's own first. */
		public final Map<String, Map<String, String>> mailAccounts = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<String, Map<String, String>>());
		/** The user's calls and SMS, and points with their expiry and history. */
		public final List<Vas.Entry> calls = Vas.list(), pointHistory = Vas.list();
		public volatile int points = 100;
		public volatile String pointsExpiry = "2027-12-31";
		/** How many times the user signed in. */
		public final java.util.concurrent.atomic.AtomicInteger logins = new java.util.concurrent.atomic.AtomicInteger();
		/** The plugin tokens (pc) and region code (rc) the login answer gives. */
		public volatile String plugins = "", region = "";
		/** The user's contacts, calendar, tasks and notes. */
		public final PimStore pim = new PimStore();
		/** Files the user uploaded for the mail being sent, by name. */
		public final Map<String, Mail.Attachment> uploads = new ConcurrentHashMap<String, Mail.Attachment>();

		public Mail find(String id) {
			for (Mail mail : mailbox) if (mail.id.equals(id)) return mail;
			return null;
		}

		Account(String email, int id) {
			this.email = email;
			this.id = id;
			Map<String, String> own = new ConcurrentHashMap<String, String>();
			own.put("ea", email);
			own.put("st", "0");
			mailAccounts.put(email, own);
		}
	}
}
