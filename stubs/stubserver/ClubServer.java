// Stand-in for the club server that de.obdelix.server.api.Session reaches through HttpConnector
// (<base>/createsessioncooky.php, login.php, getdata.php, setdata.php, register.php). Plain HTTP on
// 127.0.0.1; it keeps sessions, accounts and stored values in memory and answers from them. Accounts are
// created by register.php or seeded from a file (stubs/stubserver/club-accounts.txt, lines
// "context;account;role=password;..."). The licence context "uuid" has no accounts and always refuses.
// Start: java -cp <classes> stubserver.ClubServer [port] [seed file]; the app is pointed at it by the
// system property sportii.clubserver.url=http://127.0.0.1:<port>/data (HttpConnector.URL_PROPERTY).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ClubServer implements HttpHandler {

	public static final String PREFIX = "/data/";
	public static final String DEFAULT_SEED = "stubs/stubserver/club-accounts.txt";
	/** The licence check's context: no account can exist there, so every call is refused. */
	static final String LICENCE_CONTEXT = "uuid";

	/** session id -> {context, account, role}; role is null until a login succeeds */
	private final Map<String, String[]> sessions = new HashMap<>();
	/** "context/account" -> role -> password */
	private final Map<String, Map<String, String>> accounts = new HashMap<>();
	/** "context/account/path" -> stored value */
	private final Map<String, String> values = new HashMap<>();

	/** Starts a club server without accounts on 127.0.0.1 (port 0 = a free port). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		register(server, null);
		server.start();
		return server;
	}

	/** Adds the club calls under /data/ to a server (shared with other stand-ins); seed may be null. */
	public static ClubServer register(HttpServer server, File seed) throws IOException {
		ClubServer club = new ClubServer();
		if (seed != null && seed.isFile()) {
			for (String line : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.trim().split(";");
				if (line.trim().startsWith("#") || f.length < 3) continue;
				Map<String, String> roles = new LinkedHashMap<>();
				for (int i = 2; i < f.length; i++) {
					int eq = f[i].indexOf('=');
					if (eq > 0) roles.put(f[i].substring(0, eq), f[i].substring(eq + 1));
				}
				club.createAccount(f[0], f[1], roles);
			}
		}
		server.createContext(PREFIX, club);
		return club;
	}

	public static String baseUrl(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/data";
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				args.length > 0 ? Integer.parseInt(args[0]) : 0), 0);
		register(server, new File(args.length > 1 ? args[1] : DEFAULT_SEED));
		server.start();
		System.out.println("club server: -Dsportii.clubserver.url=" + baseUrl(server));
	}

	private String createAccount(String context, String account, Map<String, String> roles) {
		String key = context + "/" + account;
		if (LICENCE_CONTEXT.equals(context) || roles.isEmpty() || accounts.containsKey(key)) return "-1";
		accounts.put(key, roles);
		return "0";
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath().substring(PREFIX.length());
		// Session sends its parameters unencoded, so the raw query is split as it is.
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) q.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String sid = null;
		if (cookie != null && cookie.contains("SessionID=")) {
			sid = cookie.substring(cookie.indexOf("SessionID=") + 10).split(";")[0].trim();
		}
		String reply;
		synchronized (this) {
			reply = answer(call, q, body, sessions.get(sid));
		}
		if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
		}
		exchange.close();
	}

	private String answer(String call, Map<String, String> q, String body, String[] session) {
		switch (call) {
		case "createsessioncooky.php": {
			String id = UUID.randomUUID().toString().replace("-", "");
			sessions.put(id, new String[3]);
			return id;
		}
		case "register.php": {
			Map<String, String> roles = new LinkedHashMap<>();
			for (int i = 0; q.containsKey("role" + i); i++) {
				roles.put(q.get("role" + i), q.getOrDefault("password" + i, ""));
			}
			return createAccount(q.get("context"), q.get("account"), roles);
		}
		case "login.php": {
			String context = q.get("context");
			Map<String, String> roles = LICENCE_CONTEXT.equals(context) ? null : accounts.get(context + "/" + q.get("account"));
			if (session != null) session[2] = null;
			if (roles == null || session == null) return "-2";
			// the first requested role whose password matches is bound to the session
			for (int i = 0; q.containsKey("role" + i); i++) {
				String role = q.get("role" + i);
				if (roles.containsKey(role) && roles.get(role).equals(q.get("password"))) {
					session[0] = context;
					session[1] = q.get("account");
					session[2] = role;
					return role;
				}
			}
			return "-1";
		}
		case "getdata.php": {
			if (session == null || session[2] == null || LICENCE_CONTEXT.equals(session[0])) return "-1";
			String value = values.get(session[0] + "/" + session[1] + "/" + q.get("path"));
			return value == null || value.isEmpty() ? "-1" : value;
		}
		case "setdata.php": {
			if (session == null || !("owner".equals(session[2]) || "admin".equals(session[2]))) return "-1";
			values.put(session[0] + "/" + session[1] + "/" + q.get("path"), body);
			return "0";
		}
		default:
			return null;
		}
	}
}
