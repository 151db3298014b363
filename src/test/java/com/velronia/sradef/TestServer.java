/*
 * Starts one server per JVM in the current folder and drives it through HTTP clients that keep
 * their own cookies. url is the entry point: its first call wipes and refills the folder from the
 * server source, writes AppConfig.xml with a free port, boots the server and runs the setup pages,
 * and later calls just return the address. Clients built without a base call url on every request,
 * so any of them starts the server on first use.
 */
package com.velronia.sradef;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Runs the server once per test JVM in a fresh copy of the install folder (surefire's working directory,
 * filled from the repo's server/ folder) on a free port, with the first-run setup done through its pages.
 */
public final class TestServer {
	public static final String ADMIN_PASSWORD = "Admin-pw1";
	public static final String ADMIN_EMAIL = "admin@example.com";
	private static String url;

	private TestServer() {
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void freshInstall() throws IOException {
		Path cwd = new File("").getAbsoluteFile().toPath();
		Path source = new File(System.getProperty("server.source", "../../server")).getAbsoluteFile().toPath();
		// A guard for the wipe below, which deletes everything under the working folder.
		if (!cwd.getFileName().toString().equals("test-server")) {
			throw new IllegalStateException("Tests run in the test-server folder, not in " + cwd);
		}
		try (Stream<Path> old = Files.walk(cwd)) {
			// Reverse order visits children before their folders, so each folder is empty when it
			// is deleted; the working folder itself is kept.
			old.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(cwd)).forEach(p -> p.toFile().delete());
		}
		try (Stream<Path> files = Files.walk(source)) {
			// The walk yields a folder before its contents, so each target folder exists before
			// its files are copied.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = cwd.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** The server's address, http://localhost:port; starts it on the first call. */
	public static synchronized String url() {
		if (url == null) {
			try {
				freshInstall();
				int port = freePort();
				Path config = new File("config/AppConfig.default.xml").toPath();
				// Every >6060< in the default config becomes the chosen port, for example >51234<,
				// and the result is written as AppConfig.xml.
				Files.write(new File("config/AppConfig.xml").toPath(), new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
						.replace(">6060<", ">" + port + "<").getBytes(StandardCharsets.UTF_8));
				BootLoader.main(new String[0]);
				// Set before the setup requests, because each request calls url(), and with url
				// still null that call would reinstall and boot the server again.
				url = "http://localhost:" + port;
				Client c = anonymous();
				// The setup pages in order: admin password, admin email, SMTP settings, then
				// saveUpnp; the replies are not checked.
				c.get("/app?operation=setup&st=step2");
				c.post("/app?operation=setup", "st", "step3", "password1", ADMIN_PASSWORD, "password2", ADMIN_PASSWORD);
				c.post("/app?operation=setup", "st", "step4", "adminEmail", ADMIN_EMAIL);
				c.post("/app?operation=setup", "st", "step5", "smtpServerHost", "localhost", "smtpServerPort", "25",
						"security", "None");
				c.post("/app?operation=setup", "st", "saveUpnp");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return url;
	}

	public static Client anonymous() {
		return new Client();
	}

	/** A client logged in with the given login and password. */
	public static Client login(String user, String password) {
		Client c = new Client();
		// The reply is not checked, so the caller has to verify that the log-in worked.
		c.post("/app?operation=login", "user", user, "pwd", password);
		return c;
	}

	public static Client admin() {
		url();
		return login("admin", ADMIN_PASSWORD);
	}

	/** A browser: its own cookies (session), following redirects. */
	public static final class Client {
		private final CookieManager cookies = new CookieManager();
		/**
		 * Each client has its own CookieManager, so separate clients hold separate sessions;
		 * NORMAL follows redirects except from https to http.
		 */
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies)
				.followRedirects(HttpClient.Redirect.NORMAL).build();
		private final String base;
		/**
		 * The status of the last response, 0 before any request.
		 */
		private int status;

		public Client() {
			this(null);
		}

		/** A browser of the server at the given address (http://host:port) instead of the test server. */
		public Client(String base) {
			this.base = base;
		}

		/** Sets an attribute on this client's session in the server (it runs in this JVM); a request must have made the session. */
		public void setSessionAttribute(String name, Object value) throws ReflectiveOperationException, IOException {
			// Reads BootLoader's static tomcat field by reflection and takes the context at the
			// root path "" to reach the live session store.
			Field f = BootLoader.class.getDeclaredField("tomcat");
			f.setAccessible(true);
			Context ctx = (Context) ((Tomcat) f.get(null)).getHost().findChild("");
			if (sessionId() == null) {
				throw new IllegalStateException("no session yet");
			}
			// The session is looked up by this client's JSESSIONID value.
			ctx.getManager().findSession(sessionId()).getSession().setAttribute(name, value);
		}

		/** The id of this client's session in the server, null before one is made. */
		public String sessionId() {
			for (HttpCookie c : cookies.getCookieStore().getCookies()) {
				if (c.getName().equals("JSESSIONID")) {
					return c.getValue();
				}
			}
			return null;
		}

		public int status() {
			return status;
		}

		private byte[] send(HttpRequest.Builder b) {
			try {
				HttpResponse<byte[]> r = http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
				status = r.statusCode();
				return r.body();
			} catch (IOException | InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}

		private HttpRequest.Builder request(String pathAndQuery) {
			// A null base means the shared test server, which this call starts if needed.
			return HttpRequest.newBuilder(URI.create((base == null ? url() : base) + pathAndQuery));
		}

		public byte[] bytes(String pathAndQuery) {
			return send(request(pathAndQuery).GET());
		}

		public String get(String pathAndQuery) {
			return new String(bytes(pathAndQuery), StandardCharsets.UTF_8);
		}

		/** Posts a form: name, value, name, value, ... */
		public String post(String pathAndQuery, String... nameValuePairs) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
				// Names and values are URL-encoded and joined with &: ("a", "1", "b", "x y") gives
				// a=1&b=x+y, and an unpaired last name is dropped.
				sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(nameValuePairs[i], StandardCharsets.UTF_8))
						.append('=').append(URLEncoder.encode(nameValuePairs[i + 1], StandardCharsets.UTF_8));
			}
			return new String(send(request(pathAndQuery).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(sb.toString()))), StandardCharsets.UTF_8);
		}

		/** Posts a multipart form with one file, then the other fields: name, value, ... */
		public String upload(String pathAndQuery, String fieldName, String fileName, byte[] content, String... nameValuePairs) {
			// nanoTime makes the boundary differ per call; it must not appear inside the content.
			String boundary = "----TestBoundary" + System.nanoTime();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + nameValuePairs[i] + "\"\r\n\r\n"
							+ nameValuePairs[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
				}
				// Plain fields go first and the file part last, followed by the closing boundary
				// with its trailing --.
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(content);
				out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return new String(send(request(pathAndQuery).header("Content-Type", "multipart/form-data; boundary=" + boundary)
					.POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray()))), StandardCharsets.UTF_8);
		}
	}
}
