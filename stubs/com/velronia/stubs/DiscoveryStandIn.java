package com.velronia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the maker's discovery / dynamic-DNS server and its port check, which cannot be had.
 * It answers at app?operation=... on this machine; the setting DiscoveryHost (AppConfig) points at it.
 * <ul>
 * <li>iptype: the address the call comes from, type P (private, loopback or link-local) or S;</li>
 * <li>check (sd): whether the sub-domain is free; register (sd, mg, pr): takes it for the machine mg and
 * answers a client id; disable (sd, ci) and ping (sd, ci): drop the name, or set its address to the caller's;</li>
 * <li>pscan (pr = ports, comma-separated): connects back to the caller on each port and lists it, negative
 * when closed.</li>
 * </ul>
 * The names live in memory. Run: java com.velronia.stubs.DiscoveryStandIn [port] (6071).
 */
public class DiscoveryStandIn implements HttpHandler {

	/** sub-domain -> {machine id, client id, address, port} */
	private final Map<String, String[]> names = new HashMap<String, String[]>();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6071;
		new DiscoveryStandIn().start(port);
		System.out.println("Stand-in for the discovery server on http://localhost:" + port + "/");
	}

	/**
	 * Starts listening on the loopback address (port 0: a free port).
	 * @return the port
	 */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/app", this);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = params(exchange.getRequestURI().getRawQuery());
		InetAddress caller = exchange.getRemoteAddress().getAddress();
		String op = String.valueOf(q.get("operation"));
		String sd = q.get("sd");
		String[] entry = sd == null ? null : names.get(sd);
		StringBuilder reply = new StringBuilder("<response>");
		if (op.equals("iptype")) {
			boolean priv = caller.isLoopbackAddress() || caller.isSiteLocalAddress() || caller.isLinkLocalAddress();
			reply.append(tag("ipAddress", caller.getHostAddress())).append(tag("type", priv ? "P" : "S"));
		} else if (op.equals("check")) {
			reply.append(tag("status", String.valueOf(sd != null && sd.length() > 0 && entry == null)));
		} else if (op.equals("register")) {
			if (sd == null || sd.length() == 0 || (entry != null && !entry[0].equals(q.get("mg")))) {
				reply.append(tag("success", "false")).append(tag("message", "The name is not available."));
			} else {
				String id = UUID.randomUUID().toString();
				names.put(sd, new String[] {q.get("mg"), id, caller.getHostAddress(), q.get("pr")});
				reply.append(tag("success", "true")).append(tag("clientID", id)).append(tag("message", "Registered"));
			}
		} else if (op.equals("disable") || op.equals("ping")) {
			boolean owner = entry != null && entry[1].equals(q.get("ci"));
			if (owner && op.equals("disable")) {
				names.remove(sd);
			} else if (owner) {
				entry[2] = caller.getHostAddress();
				entry[3] = q.containsKey("pr") ? q.get("pr") : entry[3];
			}
			reply.append(tag("success", String.valueOf(owner))).append(tag("message", owner ? "OK" : "Unknown name or client id"));
		} else if (op.equals("pscan")) {
			reply = new StringBuilder("<ports>");
			for (String p : String.valueOf(q.get("pr")).split(",")) {
				int port = Integer.parseInt(p.trim());
				reply.append(tag("port", String.valueOf(isOpen(caller, port) ? port : -port)));
			}
			send(exchange, 200, reply.append("</ports>").toString());
			return;
		} else {
			send(exchange, 404, "unknown operation");
			return;
		}
		send(exchange, 200, reply.append("</response>").toString());
	}

	private static boolean isOpen(InetAddress host, int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host, port), 2000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static String tag(String name, String value) {
		return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
	}

	private static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
