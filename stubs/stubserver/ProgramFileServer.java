// Stand-in for the program-file server that SportyApplication.executeHttpGet reads: the program list
// sport-ii.txt, <key>.txt, <key>.info.txt, <key>.language.txt, <key>.report.txt, <key>.update.txt and
// release.txt. Plain HTTP on 127.0.0.1; it serves the files of one folder (default stubs/programfiles) by
// their name and answers 404 for any other path. main also registers the club server (ClubServer, /data/)
// on the same port, so one process serves both.
// Start: javac -d /tmp/stubserver stubs/stubserver/*.java && java -cp /tmp/stubserver stubserver.ProgramFileServer [port] [folder]
// The app is pointed at it by the preference "url" = http://127.0.0.1:<port>/ .
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ProgramFileServer implements HttpHandler {

	public static final String DEFAULT_FOLDER = "stubs/programfiles";

	private final File folder;

	public ProgramFileServer(File folder) {
		this.folder = folder;
	}

	/** Starts a program-file server for the default folder on 127.0.0.1 (port 0 = a free port). */
	public static HttpServer start(int port) throws IOException {
		return start(port, new File(DEFAULT_FOLDER));
	}

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		register(server, folder);
		server.start();
		return server;
	}

	/** Adds the program files under / to a server (shared with other stand-ins). */
	public static void register(HttpServer server, File folder) {
		server.createContext("/", new ProgramFileServer(folder));
	}

	/** The value for the app's "url" preference. */
	public static String baseUrl(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				args.length > 0 ? Integer.parseInt(args[0]) : 0), 0);
		register(server, new File(args.length > 1 ? args[1] : DEFAULT_FOLDER));
		ClubServer.register(server, new File(ClubServer.DEFAULT_SEED));
		server.start();
		System.out.println("program files: preference url=" + baseUrl(server));
		System.out.println("club server: -Dsportii.clubserver.url=" + ClubServer.baseUrl(server));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		File file = new File(folder, name);
		// only plain file names of the folder are served
		if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] out = Files.readAllBytes(file.toPath());
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
		}
		exchange.close();
	}
}
