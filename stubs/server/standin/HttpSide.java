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
		} else if (path.equals("/deliver") && "POST".equals(exchange.getRequestMethod())) {
			Map<String, Object> form = multipart(exchange);
			Mail mail = new Mail();
			mail.from = (String) form.getOrDefault("from", "");
			mail.fromName = (String) form.getOrDefault("name", "");
			mail.to = (String) form.getOrDefault("to", "");
			mail.cc = (String) form.getOrDefault("cc", "");
			mail.subject = (String) form.getOrDefault("subject", "");
			mail.body = (String) form.getOrDefault("body", "");
			mail.type = (String) form.getOrDefault("type", "mail");
			mail.account = (String) form.getOrDefault("account", "");
			for (Object value : form.values()) if (value instanceof Mail.Attachment) mail.attachments.add((Mail.Attachment) value);
			body = "delivered " + servers.deliver(mail);
		} else if (path.equals("/adjxml.php") || path.equals("/adjsplashxml.php")) {
			String item = path.equals("/adjxml.php") ? "ad" : "splash_ad";
			String landing = "phonelink".equals(servers.adRedirectMode) ? "tel:5550123" : base() + "/landing?sid=" + query.get("sid");
			body = "<" + item + "s><" + item + "><banner_redirect_mode>" + servers.adRedirectMode + "</banner_redirect_mode><banner_display_url>" + base()
					+ "/banner.png</banner_display_url><banner_width>320</banner_width><banner_height>50</banner_height><final_destination_url>"
					+ Mail.escape(landing) + "</final_destination_url><click_tracker_url>" + base() + "/track/click</click_tracker_url><view_tracker_url>"
					+ base() + "/track/view</view_tracker_url></" + item + "></" + item + "s>";
		} else if (path.equals("/banner.png") || path.startsWith("/track/") || path.equals("/landing")) {
			servers.adHits.add(path);
			if (path.equals("/banner.png")) {
				exchange.getResponseHeaders().set("Content-Type", "image/png");
				send(exchange, 200, banner());
				return;
			}
			body = "<html><body>Advertiser</body></html>";
		} else if ((path.equals("/sc") || path.equals("/dc")) && "POST".equals(exchange.getRequestMethod())) {
			StandInServers.Account account = account(query.get("u"));
			Map<String, Object> form = multipart(exchange);
			if (servers.callHttpDown) {
				send(exchange, 503, new byte[0]);
				return;
			}
			if (path.equals("/dc")) {
				body = servers.vas.dcall(account, form);
			} else {
				try {
					org.xmlpull.v1.XmlPullParser packet = new org.kxml2.io.KXmlParser();
					packet.setInput(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(String.valueOf(form.get("data")))), "UTF-8");
					packet.nextTag();
					body = servers.vas.cpr(account, packet);
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
		} else if (path.equals("/upload.php") && "POST".equals(exchange.getRequestMethod())) {
			servers.crashReports.add(multipart(exchange));
			body = "ok";
		} else if (path.endsWith("/cti_bin/logdown.php")) {
			servers.logs.add(query.get("msg"));
			body = "ok";
		} else if (path.equals("/fu") && "POST".equals(exchange.getRequestMethod())) {
			StandInServers.Account account = account(query.get("u"));
			Map<String, Object> form = multipart(exchange);
			if (servers.failingUploads.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
				send(exchange, 503, new byte[0]);
				return;
			}
			int files = 0;
			for (Object value : form.values()) {
				if (account != null && value instanceof Mail.Attachment) {
					Mail.Attachment file = (Mail.Attachment) value;
					String type = java.net.URLConnection.guessContentTypeFromName(file.name);
					account.uploads.put(file.name, new Mail.Attachment(file.name, type == null ? file.type : type, file.data));
					files++;
				}
			}
			body = "uploaded " + files;
		} else if (path.equals("/mail.html") || path.equals("/att")) {
			Mail mail = null;
			for (StandInServers.Account account : servers.accounts.values()) if (mail == null) mail = account.find(query.get("id"));
			if (mail == null) {
				status = 404;
				body = "no such mail";
			} else if (path.equals("/mail.html")) {
				body = mail.html();
			} else {
				Mail.Attachment attachment = mail.attachments.get(Integer.parseInt(query.get("idx")));
				exchange.getResponseHeaders().set("Content-Type", attachment.type);
				send(exchange, 200, attachment.data);
				return;
			}
		} else {
			status = 404;
			body = "not found";
		}
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	/** A plain placeholder banner: one solid bar. */
	/** The account whose numeric id the client sent, or null. */
	private StandInServers.Account account(String id) {
		StandInServers.Account account = null;
		for (StandInServers.Account a : servers.accounts.values()) if (String.valueOf(a.id).equals(id)) account = a;
		return account;
	}

	static byte[] banner() throws IOException {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(320, 50, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics graphics = image.getGraphics();
		graphics.setColor(new java.awt.Color(40, 90, 160));
		graphics.fillRect(0, 0, 320, 50);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * The fields of a multipart/form-data body, in its order: text fields as strings, files as attachments.
	 */
	static Map<String, Object> multipart(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = exchange.getRequestBody().readAllBytes();
		Map<String, Object> form = new java.util.LinkedHashMap<String, Object>();
		int at = indexOf(data, boundary, 0);
		while (at >= 0) {
			int start = at + boundary.length + 2;
			int next = indexOf(data, boundary, start);
			if (next < 0 || start >= data.length) break;
			int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0 || headersEnd > next) break;
			String headers = new String(data, start, headersEnd - start, StandardCharsets.ISO_8859_1);
			int end = next - 2;
			byte[] content = java.util.Arrays.copyOfRange(data, headersEnd + 4, Math.max(headersEnd + 4, end));
			String name = field(headers, "name");
			String filename = field(headers, "filename");
			if (name != null && filename != null) {
				int ct = headers.toLowerCase().indexOf("content-type:");
				String contentType = ct < 0 ? "application/octet-stream" : headers.substring(ct + 13).split("\r\n")[0].trim();
				form.put(form.size() + ":" + filename, new Mail.Attachment(filename, contentType, content));
			} else if (name != null) {
				form.put(name, new String(content, StandardCharsets.UTF_8));
			}
			at = next;
		}
		return form;
	}

	private static String field(String headers, String name) {
		int at = headers.indexOf(" " + name + "=\"");
		if (at < 0) at = headers.indexOf(";" + name + "=\"");
		if (at < 0) return null;
		int start = at + name.length() + 3;
		return headers.substring(start, headers.indexOf('"', start));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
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
