/*
 * Stand-in for the two opt-out forms that AirblockerActivity posts the device ID to,
 * http://www.airpush.com/optout_success/ and http://opt.leadbolt.com/, which can't be reached here.
 * It listens on port 80 of 127.0.0.1 (stubs/hosts maps both host names there), tells the forms
 * apart by Host and path, records each device ID that it is sent and answers with the phrase that
 * the app looks for only when a device ID came; without one it refuses.
 * Runs by itself as root: java stubs/optout/OptOutServer.java
 */
package optout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OptOutServer {
	/** Each device ID that a form accepted, as "host id". */
	public static final List<String> optedOut = new CopyOnWriteArrayList<String>();

	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", OptOutServer::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		String form = host + exchange.getRequestURI().getPath();
		String id = field(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "imei");
		int status = 200;
		String reply;
		if (!form.equals("www.airpush.com/optout_success/") && !form.equals("opt.leadbolt.com/")) {
			status = 404;
			reply = "No such form";
		} else if (id == null || id.isEmpty()) {
			status = 400;
			reply = "Refused: no device ID was sent";
		} else {
			optedOut.add(host + " " + id);
			System.out.println("Opted out: " + host + " " + id);
			reply = host.equals("www.airpush.com") ? "Opt-out Successful" : "Your request will now be processed";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String field(String form, String name) {
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && kv[0].equals(name)) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
		}
		return null;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Opt-out stand-in listening on 127.0.0.1:80");
	}
}
