/*
 * Stand-in for the vendor's report server, which can't be had here. Start: java stubs/ReportServer.java [port]
 * (127.0.0.1, port 80 by default; stubs/hosts points CpaConfig's host names here). It answers by the
 * functionId query parameter on any path:
 *   newCpaTalk: {"ticket": a fresh random ticket}, which it remembers.
 *   newCpa: reads the form field body {"head","info"}, undoes Base64 and the stand-in encryption of
 *   stubs/jdcpaEncryptUtil.c (head under its fixed key, giving cryptId and partition, then info), prints the
 *   report and answers {"code":"0"} for a report that reads with an issued ticket, "1" for one that doesn't
 *   read, "2" for an unknown ticket.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportServer {
	/** Tickets issued by newCpaTalk. */
	public static final Set<String> TICKETS = ConcurrentHashMap.newKeySet();
	/** The device JSON of the last report taken in. */
	public static volatile String lastReport;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port);
		System.out.println("report server listening on 127.0.0.1:" + port);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ReportServer::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String functionId = param(exchange.getRequestURI().getRawQuery(), "functionId");
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer;
		if ("newCpaTalk".equals(functionId)) {
			String ticket = UUID.randomUUID().toString();
			TICKETS.add(ticket);
			answer = "{\"ticket\":\"" + ticket + "\"}";
		} else if ("newCpa".equals(functionId)) {
			answer = "{\"code\":\"" + takeReport(param(form, "body")) + "\"}";
		} else {
			answer = "{\"code\":\"404\"}";
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private static String takeReport(String body) {
		try {
			String head = xor(Base64.getDecoder().decode(field(body, "head")), 0x5A);
			int cryptId = Integer.parseInt(field(head, "cryptId"));
			int partition = Integer.parseInt(field(head, "partion"));
			String info = xor(Base64.getDecoder().decode(field(body, "info")), 0x20 + 10 * cryptId + partition);
			String ticket = field(info, "ticket");
			System.out.println("report server took in a report: " + info);
			lastReport = info;
			return TICKETS.contains(ticket) ? "0" : "2";
		} catch (RuntimeException e) {
			System.out.println("report server could not read a report: " + e);
			return "1";
		}
	}

	private static String xor(byte[] bytes, int key) {
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= key;
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** The string value of a key in a flat JSON object, with the escaped "/" of org.json undone. */
	private static String field(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\":\"((?:[^\"\\\\]++|\\\\.)*+)\"").matcher(json == null ? "" : json);
		if (!m.find()) {
			throw new IllegalArgumentException("no " + key);
		}
		return m.group(1).replace("\\/", "/");
	}

	private static String param(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).equals(name)) {
					return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}
}
