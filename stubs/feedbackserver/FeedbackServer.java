/*
 * Stand-in for the feedback server that HelpActivity posts to (the real one can't be had). It
 * accepts the form post at /Feedback/, records the fields it received and answers "OK".
 * Runs for the app point the feedback host at this machine (see README).
 */
package feedbackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FeedbackServer implements HttpHandler {
	private final HttpServer server;
	/** Every feedback received, as its form fields in the order they came. */
	public final List<Map<String, String>> received = new ArrayList<Map<String, String>>();

	public FeedbackServer(String host, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/Feedback/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			answer(exchange, 405, "POST only");
			return;
		}
		// The form is sent as ISO-8859-1, the default of the client's form entity.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : read(exchange.getRequestBody()).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"),
						URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
			}
		}
		synchronized (received) {
			received.add(fields);
		}
		System.out.println("feedback received: " + fields);
		answer(exchange, 200, "OK");
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toString("ISO-8859-1");
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Arguments: the address and port to listen on (default 127.0.0.2 80). */
	public static void main(String[] args) throws IOException {
		String host = args.length > 0 ? args[0] : "127.0.0.2";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		new FeedbackServer(host, port);
		System.out.println("feedback server listening on " + host + ":" + port);
	}
}
