package com.velronia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Stand-in for the maker's servers, which cannot be had: one small HTTP server on this machine
 * answers in their place. The settings that hold their URLs point at it (server.properties:
 * vendorUrl, newsUrl, versionCheckUrl, patchOneUrl, patchTwoUrl, patchesRootUrl; AppConfig: velroniaUrl).
 * <ul>
 * <li>registration (velroniaUrl + SynaMan.do): always refuses;</li>
 * <li>support status (vendorUrl + ExampleWebApp/...): always refuses;</li>
 * <li>prices (vendorUrl + ExampleWebApp/ProductCost.do?pid=&amp;qty=): the price in prices.properties times qty;</li>
 * <li>news (WebApp/News.do): news.xml; version check (WebApp/LatestBuild.do): version.txt;</li>
 * <li>patches (patches/name): the files of the patches folder.</li>
 * </ul>
 * The data files are in the data folder (stubs/data).
 * Run: java com.velronia.stubs.VendorStandIn [port [data folder]] (6070, stubs/data).
 */
public final class VendorStandIn implements HttpHandler {

	private final File data;
	private HttpServer server;

	public VendorStandIn(File data) {
		this.data = data;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6070;
		File data = new File(args.length > 1 ? args[1] : "stubs/data");
		new VendorStandIn(data).start(port);
		System.out.println("Stand-in for the maker's servers on http://localhost:" + port + "/");
	}

	/**
	 * Starts listening on the loopback address (port 0: a free port).
	 * @return the port
	 */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		try {
			if (path.endsWith("/SynaMan.do")) {
				reply(exchange, 200, "error: registration refused by the stand-in");
			} else if (path.endsWith("/ExampleWebApp/ProductCost.do")) {
				Properties prices = new Properties();
				InputStream in = new FileInputStream(new File(data, "prices.properties"));
				try {
					prices.load(in);
				} finally {
					in.close();
				}
				String price = prices.getProperty(param(query, "pid"));
				if (price == null) {
					reply(exchange, 404, "error: unknown product");
				} else {
					reply(exchange, 200, String.valueOf(Double.parseDouble(price) * Integer.parseInt(param(query, "qty"))));
				}
			} else if (path.contains("/ExampleWebApp/")) {
				reply(exchange, 200, "<response><statusCode>403</statusCode><message>refused by the stand-in</message></response>");
			} else if (path.endsWith("/WebApp/News.do")) {
				sendFile(exchange, new File(data, "news.xml"));
			} else if (path.endsWith("/WebApp/LatestBuild.do")) {
				sendFile(exchange, new File(data, "version.txt"));
			} else if (path.startsWith("/patches/") && path.indexOf("..") < 0) {
				sendFile(exchange, new File(new File(data, "patches"), path.substring("/patches/".length())));
			} else {
				reply(exchange, 404, "not found");
			}
		} catch (RuntimeException e) {
			reply(exchange, 400, "error: " + e);
		}
	}

	private static String param(String query, String name) {
		String[] pairs = query == null ? new String[0] : query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].startsWith(name + "=")) {
				return pairs[i].substring(name.length() + 1);
			}
		}
		throw new IllegalArgumentException("missing " + name);
	}

	private static void sendFile(HttpExchange exchange, File f) throws IOException {
		if (!f.isFile()) {
			reply(exchange, 404, "not found");
			return;
		}
		send(exchange, 200, Files.readAllBytes(f.toPath()));
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
