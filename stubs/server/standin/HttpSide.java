// Stand-in for the app's HTTP servers (mail hub, router): answers by the request's host and path.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class HttpSide {

	private final StandInServers servers;

	private final HttpServer server;

	HttpSide(StandInServers servers, int port) throws IOException {
		this.servers = servers;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The base of the URLs the push server's login answer hands out. */
	public String base() {
		return "http://127.0.0.1:" + port();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		int status = 200;
		String body;
		if (path.endsWith("/cti_bin/check_user.cti")) {
			body = (servers.accounts.containsKey(query.get("u")) ? "OLD:" : "NEW:") + "127.0.0.1";
		} else if (path.endsWith("/cos/o.x") && "/pushMail/regpartner".equals(query.get("c"))) {
			String email = new String(Base64.getDecoder().decode(query.get("ea").replace(' ', '+')), StandardCharsets.UTF_8);
			body = "OK\n" + servers.register(email).id + "\n";
		} else if (path.endsWith("/cti_bin/route.cti")) {
			body = servers.accounts.containsKey(query.get("u")) ? "127.0.0.1" : "ERR_USER_NOT_FOUND";
		} else {
			status = 404;
			body = "not found";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> out = new HashMap<String, String>();
		if (raw == null) return out;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return out;
	}
}
