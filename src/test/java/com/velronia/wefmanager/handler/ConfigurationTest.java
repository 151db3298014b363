/*
 * Tests drive the configuration pages of a running server with an admin client, then check the
 * returned HTML, the AppConfig and Brander singletons, and files in the working directory. The
 * certificate and mail tests copy an install into a new temp folder, edit its config files and
 * launch it as a separate JVM through start, which polls with fetch until the server answers.
 * fetch accepts any certificate and turns every failure into "", so an empty string means the
 * server gave no answer. Each launched process is destroyed and awaited in a finally block before
 * the test moves on.
 */
package com.velronia.wefmanager.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronia.sradef.TestServer;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.Brander;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

/** The configuration pages, branding and the certificate import, through the running server. */
public class ConfigurationTest {

	private static String port() {
		return String.valueOf(URI.create(TestServer.url()).getPort());
	}

	@Test
	public void portsAreSavedAndShownAndAnEmptyPortIsRefused() {
		TestServer.Client admin = TestServer.admin();
		// Saves 8443 as the HTTPS port with the second HTTP port at 0; the page warns that it
		// applies after a restart, and the value is stored and shown in the main form.
		String page = admin.post("/app?operation=config", "st", "saveBasic", "httpPort", port(), "httpPort2", "0", "httpPortSSL", "8443");
		assertTrue(page, page.contains("won't have any affect until"));
		assertEquals(8443, AppConfig.getInstance().getIntValue("httpPortSSL", 0));
		assertTrue(admin.get("/app?operation=config&st=main").contains("value=\"8443\""));

		// An empty second HTTP port is refused, and the HTTPS port stays 8443 rather than taking
		// the 0 sent alongside, so nothing from the refused form is stored.
		page = admin.post("/app?operation=config", "st", "saveBasic", "httpPort", port(), "httpPort2", "", "httpPortSSL", "0");
		assertTrue(page, page.contains("must be a valid integer"));
		assertEquals(8443, AppConfig.getInstance().getIntValue("httpPortSSL", 0));
		// Puts the HTTPS port back to 0; the -1 default in the check tells a stored 0 apart from a
		// missing setting.
		admin.post("/app?operation=config", "st", "saveBasic", "httpPort", port(), "httpPort2", "0", "httpPortSSL", "0");
		assertEquals(0, AppConfig.getInstance().getIntValue("httpPortSSL", -1));
	}

	/** Posts the additional settings as the page shows them, with public links and notes as given. */
	private static void saveAdditionalParams(TestServer.Client admin, boolean links, boolean notes) {
		AppConfig c = AppConfig.getInstance();
		// Echoes the current text settings so the save does not blank them; the userRoot field is
		// filled from the userHomeRoot setting.
		List<String> form = new ArrayList<String>(Arrays.asList("publicIPForUrl", c.getStringValue("publicIPForUrl"), "privateIPForUrl",
				c.getStringValue("privateIPForUrl"), "httpIP", c.getStringValue("httpIP"), "userRoot", c.getStringValue("userHomeRoot")));
		// field, setting, its default, the value that checks the box
		String[][] boxes = {{"useSSLForPublicLinks", "useSSLForPublicLinks", "true", "true"},
				{"allowBrowserSwitching", "allowBrowserSwitching", "true", "true"},
				{"allowSubDirs4PublicFolders", "allowSubDirs4PublicFolders", "true", "true"},
				{"overwriteExistingFilesWhenUploading", "overwriteExistingFileWhenUploading", "false", "true"},
				{"enableDnd4Uploads", "disableDragDropUpload", "false", "false"}};
		// A box is sent as "on" only when its setting, or the default if unset, equals the
		// checking value, because forms omit unchecked boxes. With disableDragDropUpload unset,
		// "false" equals "false", so enableDnd4Uploads=on is sent; with
		// overwriteExistingFileWhenUploading unset, "false" is not "true", so that box is left
		// out.
		for (String[] box : boxes) {
			if (c.getStringValue(box[1], box[2]).equals(box[3])) {
				form.addAll(Arrays.asList(box[0], "on"));
			}
		}
		// Leaving these two fields out of the form is how a switched-off box reaches the server.
		if (links) {
			form.addAll(Arrays.asList("enablePublicLinks", "on"));
		}
		if (notes) {
			form.addAll(Arrays.asList("enableNotes", "on"));
		}
		admin.post("/app?operation=saveAdditionalParams", form.toArray(new String[0]));
	}

	@Test
	public void publicLinksAndNotesSwitchedOffReachTheWebService() {
		TestServer.Client admin = TestServer.admin();
		saveAdditionalParams(admin, false, false);
		// The web service reply must show both flags switched off.
		String reply = admin.get("/app?operation=ws&s=16");
		assertTrue(reply, reply.contains("<pblEnabled>false</pblEnabled>") && reply.contains("<enableNotes>false</enableNotes>"));

		// Switching both back on restores the state that other tests start from.
		saveAdditionalParams(admin, true, true);
		reply = admin.get("/app?operation=ws&s=16");
		assertTrue(reply, reply.contains("<pblEnabled>true</pblEnabled>") && reply.contains("<enableNotes>true</enableNotes>"));
	}

	@Test
	public void brandingWithTextThenWithAnImageIsShownOnThePages() throws Exception {
		TestServer.Client admin = TestServer.admin();
		// Saves text branding with an empty expanded title; the two lines must then appear as the
		// page heading.
		admin.post("/app?operation=sBrand", "st", "save", "bType", "textual", "line1", "Acme Files", "line2", "Sales", "expTitle", "",
				"templateUrl", "http://localhost:1/skin.htm");
		assertTrue(admin.get("/app?operation=config").contains("<h1>Acme Files</h1><h2>Sales</h2>"));
		// a custom template is kept above licence status 2 only
		assertEquals("", Brander.getInstance().getCustomTemplateUrl());

		// The logo file is written straight into the branding folder, since the form carries only
		// its file name.
		byte[] logo = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
		File f = new File(Brander.getInstance().getBrandingFolder(), "logo.png");
		Files.write(f.toPath(), logo);
		admin.post("/app?operation=sBrand", "st", "save", "bType", "image", "logoImage", "logo.png", "imageAnchor", "", "expTitle",
				"", "templateUrl", "");
		assertTrue(admin.get("/app?operation=config").contains("<img src=\"images/logo.png\""));
		// The stored bytes must come back unchanged from the images path.
		assertArrayEquals(logo, admin.bytes("/images/logo.png"));
	}

	@Test
	public void environmentAndTestPagesAnswer() {
		TestServer.Client admin = TestServer.admin();
		assertTrue(admin.get("/app?operation=showEnv").contains("java.version"));
		// The sample holds a character that needs HTML encoding.
		assertTrue(admin.post("/app?operation=test", "sample", "a<b").contains("encoded and decoded"));
	}

	/** The page at the address, trusting any certificate; "" if there is no answer. */
	private static String fetch(String url) {
		// A refused connection, an error status (which makes getInputStream throw IOException) and
		// a failure setting up TLS all end as "".
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			// Only HTTPS connections get the context that accepts any certificate and any host
			// name, so a self-signed or freshly generated key can still be read.
			if (con instanceof HttpsURLConnection) {
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(null, new TrustManager[] {new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String type) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String type) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				}}, null);
				((HttpsURLConnection) con).setSSLSocketFactory(ssl.getSocketFactory());
				((HttpsURLConnection) con).setHostnameVerifier((host, session) -> true);
			}
			try (InputStream in = con.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException | GeneralSecurityException e) {
			return "";
		}
	}

	private static int freePort() throws IOException {
		// Binding port 0 lets the system pick a free port; the socket is closed on return so the
		// server can bind that number.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts the server in the install folder; returns once it answers on the HTTP port. */
	private static Process start(File install, int http) throws Exception {
		// Runs ServerService in a new JVM with this test's Java and classpath; the working
		// directory is the install, so its relative config paths resolve there, and all output
		// goes to out.txt.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "com.velronia.wefmanager.installer.ServerService").directory(install)
				.redirectErrorStream(true).redirectOutput(new File(install, "out.txt")).start();
		// Polls up to 120 times at 500 ms, about a minute; the process is returned even if it
		// never answered, and the caller's next request then finds nothing.
		for (int i = 0; i < 120 && fetch("http://localhost:" + http + "/app").isEmpty(); i++) {
			Thread.sleep(500);
		}
		return p;
	}

	private static void copyInstall(Path from, File copy) throws IOException {
		// Files.walk gives the root first and each directory before its contents, so directories
		// are created before the files in them. The root resolves to the copy folder itself, so
		// that folder must not exist yet, or Files.copy throws.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, copy.toPath().resolve(from.relativize(f).toString()));
			}
		}
	}

	/** Starts a copy of the install with the HTTPS port set; true if it answers over HTTPS. */
	private static boolean answersHttps(File copy) throws Exception {
		// Two fresh ports go into the first httpPort and httpPortSSL entries of the copy's
		// AppConfig.xml, so the copy does not clash with the shared test server.
		int http = freePort(), https = freePort();
		File cfg = new File(copy, "config/AppConfig.xml");
		Files.writeString(cfg.toPath(), Files.readString(cfg.toPath())
				.replaceFirst("name=\"httpPort\" type=\"2\">\\d+<", "name=\"httpPort\" type=\"2\">" + http + "<")
				.replaceFirst("name=\"httpPortSSL\" type=\"2\">\\d+<", "name=\"httpPortSSL\" type=\"2\">" + https + "<"));
		Process p = start(copy, http);
		try {
			// The login page carries a "pwd" field; with no answer over TLS the method returns
			// false, and the finally block still stops the server.
			if (!fetch("https://localhost:" + https + "/app").contains("pwd")) {
				return false;
			}
			// "Always use HTTPS" saved with another HTTPS port: until the restart plain HTTP goes to the port in use
			TestServer.Client admin = new TestServer.Client("http://localhost:" + http);
			admin.post("/app?operation=login", "user", "admin", "pwd", TestServer.ADMIN_PASSWORD);
			// Saves "Always use HTTPS" together with a different, fresh HTTPS port.
			admin.post("/app?operation=config", "st", "saveBasic", "httpPort", "" + http, "httpPort2", "0", "httpPortSSL", "" + freePort(), "forceHTTPS", "on");
			HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + http + "/app").openConnection();
			// Redirects are not followed, so the Location header can be read: it must name the
			// HTTPS port in use, not the one just saved.
			con.setInstanceFollowRedirects(false);
			assertEquals("https://localhost:" + https + "/app", con.getHeaderField("Location"));
			return true;
		} finally {
			// Waiting for the exit frees the ports and files before the copy is edited or started
			// again.
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	public void importedCertificateIsServedOverHttpsAfterARestartAndAWrongPasswordIsRefused() throws Exception {
		// Creates a PKCS12 keystore holding an RSA key for CN=localhost; keytool must exit with 0.
		File dir = Files.createTempDirectory(Path.of(".."), "cert").toFile();
		File pfx = new File(dir, "my.pfx");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", pfx.getPath(), "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
		assertEquals(0, keytool.waitFor());

		String page = TestServer.admin().upload("/app?operation=importCert&st=save", "dnload", "my.pfx", Files.readAllBytes(pfx.toPath()),
				"certPass", "secret1");
		assertTrue(page, page.contains("Certificate imported"));
		// The upload is stored byte for byte under htdocs/sslCert in the working directory, and
		// server.properties records its type and password.
		assertArrayEquals(Files.readAllBytes(pfx.toPath()), Files.readAllBytes(new File("htdocs/sslCert/synaman.pfx").toPath()));
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream("config/server.properties")) {
			settings.load(in);
		}
		assertEquals("PKCS12", settings.getProperty("KeystoreTypeForTC"));
		assertEquals("secret1", settings.getProperty("SSLCertificatePassword"));

		File copy = new File(dir, "install");
		// Copies the working directory, which now holds the imported certificate, so the restart
		// runs in its own process and leaves the shared server alone.
		copyInstall(new File("").getAbsoluteFile().toPath(), copy);
		assertTrue(answersHttps(copy));

		File props = new File(copy, "config/server.properties");
		// With the stored password changed, the same copy must fail to serve HTTPS when started
		// again.
		Files.writeString(props.toPath(), Files.readString(props.toPath()).replace("SSLCertificatePassword=secret1", "SSLCertificatePassword=wrong"));
		assertFalse(answersHttps(copy));
	}

	@Test
	public void withNoCertificateTheInstallMakesItsOwnKey() throws Exception {
		File copy = new File(Files.createTempDirectory(Path.of(".."), "cert").toFile(), "install");
		copyInstall(new File("").getAbsoluteFile().toPath(), copy);
		new File(copy, "htdocs/sslCert/synaman.pfx").delete();
		File props = new File(copy, "config/server.properties");
		// Deletes the certificate and blanks both properties lines (multiline mode makes ^ and $
		// match each line), so the copy starts with no certificate; it must still answer over
		// HTTPS and write its own keystore.
		Files.writeString(props.toPath(), Files.readString(props.toPath()).replaceAll("(?m)^(KeystoreTypeForTC|SSLCertificatePassword)=.*$", ""));
		assertTrue(answersHttps(copy));
		assertTrue(new File(copy, "htdocs/sslCert/synaman.keystore").exists());
	}

	/**
	 * A new install set up without a mail server: the advanced mail form, saved as the page shows it with a port
	 * typed in, starts the listener on that port.
	 */
	@Test
	public void advancedMailFormOfAFreshInstallStartsTheListener() throws Exception {
		File install = new File(Files.createTempDirectory(Path.of(".."), "fresh").toFile(), "install");
		// Copies the install named by the server.source property, falling back to ../../server,
		// instead of the working directory.
		copyInstall(new File(System.getProperty("server.source", "../../server")).getAbsoluteFile().toPath(), install);
		int http = freePort(), smtp = freePort();
		Path cfg = new File(install, "config/AppConfig.default.xml").toPath();
		// AppConfig.xml is made from the default file, with every ">6060<" value replaced by the
		// free HTTP port.
		Files.writeString(new File(install, "config/AppConfig.xml").toPath(), Files.readString(cfg).replace(">6060<", ">" + http + "<"));
		Process p = start(install, http);
		try {
			TestServer.Client c = new TestServer.Client("http://localhost:" + http);
			// Walks the setup steps in order; an empty SMTP host leaves the install without a mail
			// server.
			c.get("/app?operation=setup&st=step2");
			c.post("/app?operation=setup", "st", "step3", "password1", TestServer.ADMIN_PASSWORD, "password2", TestServer.ADMIN_PASSWORD);
			c.post("/app?operation=setup", "st", "step4", "adminEmail", TestServer.ADMIN_EMAIL);
			c.post("/app?operation=setup", "st", "step5", "smtpServerHost", "", "smtpServerPort", "25", "security", "None");
			c.post("/app?operation=setup", "st", "saveUpnp");
			c.post("/app?operation=login", "user", "admin", "pwd", TestServer.ADMIN_PASSWORD);

			String page = c.get("/app?operation=aconfig");
			// Cuts the page from the saveSmtp hidden field to the end of its form.
			String form = page.substring(page.indexOf("value=\"saveSmtp\""), page.indexOf("</form>", page.indexOf("value=\"saveSmtp\"")));
			List<String> fields = new ArrayList<String>(Arrays.asList("st", "saveSmtp"));
			// Groups: input type, name, optional value, and the remaining attributes.
			Matcher m = Pattern.compile("<input type=\"(\\w+)\" name=\"(\\w+)\"(?: value=\"([^\"]*)\")?([^>]*)>").matcher(form);
			while (m.find()) {
				// The inbound port takes the free port; a box with no value gets "on", as a
				// browser would send it.
				String value = m.group(2).equals("inboundSmtpPort") ? String.valueOf(smtp) : m.group(3) == null ? "on" : m.group(3);
				// Text inputs are always sent, other inputs only when checked, so the hidden st
				// field is not added a second time. Given `<input type="checkbox" name="x"
				// checked>`, the value is "on" and the pair is sent.
				if (m.group(1).equals("text") || m.group(4).contains("checked")) {
					fields.addAll(Arrays.asList(m.group(2), value));
				}
			}
			page = c.post("/app?operation=aconfig", fields.toArray(new String[0]));
			assertTrue(page, page.contains("Values saved successfully."));
			try (Socket s = new Socket("localhost", smtp)) {
				// A listening SMTP server greets with a line beginning with 220.
				assertTrue(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine().startsWith("220"));
			}
		} finally {
			p.destroy();
			p.waitFor();
		}
	}
}
