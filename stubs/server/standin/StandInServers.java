// Stand-in for the servers the app talks to, which can't be had here: the mail hub (check_user,
// regpartner), the router (route.cti) and the push-mail server. One HTTP port on 127.0.0.1 answers
// by requested host and path (the app's fixed names reach it through the JVM proxy setting), and
// the push server listens on 127.0.0.1:2948. Users live in memory.
package standin;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServers {

	public static final int PUSH_PORT = 2948;

	private static StandInServers running;

	/** Registered users by account e-mail. */
	public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();

	public final HttpSide http;

	public final PushServer push;

	private StandInServers(int httpPort) throws IOException {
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

	public Account register(String email) {
		Account account = new Account(email, accounts.size() + 1);
		Account known = accounts.putIfAbsent(email, account);
		return known == null ? account : known;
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

		Account(String email, int id) {
			this.email = email;
			this.id = id;
		}
	}
}
