package com.velronia.wefmanager.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.velronia.sradef.TestServer;
import com.velronia.sradef.config.AppConfig;
import com.velronia.stubs.DiscoveryStandIn;
import com.velronia.wefmanager.util.DiscoveryPinger;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The discovery wizard and the port tests, against the stand-in of the discovery server. */
public class DiscoveryTest {

	private static DiscoveryStandIn standIn;
	private static String host;
	/** the query of the last request the stand-in got */
	private static String last;

	/** the stand-in's answer to an operation */
	private static String asked(String operation) throws IOException {
		// Reads the whole body as UTF-8. Because host ends in "/", asked("check&sd=myoffice")
		// requests host + "app?operation=check&sd=myoffice".
		return new String(new URL(host + "app?operation=" + operation).openStream().readAllBytes(), "UTF-8");
	}

	@BeforeClass
	public static void pointAtStandIn() throws Exception {
		// The test server is touched before AppConfig is changed, so the override below comes
		// after whatever the server's setup does.
		TestServer.url();
		standIn = new DiscoveryStandIn() {
			public void handle(HttpExchange exchange) throws IOException {
				// The raw query is stored before delegating, so it stays percent-encoded as sent.
				// Every request overwrites it, asked() included, so a test must read it right
				// after the call it checks.
				last = exchange.getRequestURI().getRawQuery();
				super.handle(exchange);
			}
		};
		// start(0) lets the OS pick a free port, and the port it returns builds the base URL with
		// the trailing slash that asked() relies on.
		host = "http://127.0.0.1:" + standIn.start(0) + "/";
		AppConfig.getInstance().setConfigValue("DiscoveryHost", host);
	}

	@AfterClass
	public static void stop() {
		// Sets a fixed default host rather than the value that was present before setup.
		AppConfig.getInstance().setConfigValue("DiscoveryHost", "http://localhost:6071/");
		standIn.stop();
	}

	@Test
	public void wizardRegistersANameThatThePingerKeepsUpToDateAndDisableDropsIt() throws Exception {
		TestServer.Client admin = TestServer.admin();
		int port = URI.create(TestServer.url()).getPort();
		assertTrue(admin.get("/app?operation=discovery").contains("st=step2"));
		String page = admin.get("/app?operation=discovery&st=step2");
		// The step2 page must show the server's own address with the test server's real port.
		assertTrue(page, page.contains("http://127.0.0.1:" + port));
		assertTrue(admin.get("/app?operation=discovery&st=signup").contains("name=\"oneword\""));
		// A name with a space is refused with the one-word-name message, and nothing is
		// registered.
		assertTrue(admin.post("/app?operation=discovery", "st", "checkAvailability", "oneword", "my office").contains("one-word name"));

		page = admin.post("/app?operation=discovery", "st", "checkAvailability", "oneword", "myoffice");
		assertTrue(page, page.contains("myoffice.discovery.example"));
		assertTrue(asked("check&sd=myoffice").contains("<status>false</status>"));

		AppConfig.getInstance().setConfigValue(Discovery.CV_DISCOVERY_PORT, "8080");
		DiscoveryPinger.getInstance().ping(true);
		assertTrue(last, last.startsWith("operation=ping&sd=myoffice&") && last.endsWith("&pr=8080"));

		assertTrue(admin.get("/app?operation=discovery&st=disable").contains("disabled"));
		assertTrue(asked("check&sd=myoffice").contains("<status>true</status>"));
		assertFalse(AppConfig.getInstance().getBooleanValue(Discovery.CV_DISCOVERY_WIZ_COMPLETE));
	}

	@Test
	public void portTestReportsAnOpenAndAClosedPortAndANoAnswer() throws Exception {
		TestServer.Client admin = TestServer.admin();
		int port = URI.create(TestServer.url()).getPort();
		String page = admin.get("/app?operation=troubleShootOld&st=runtest");
		// The app's own port is reported as reachable.
		assertTrue(page, page.contains("Port " + port + " can be reached"));

		int closed;
		// Binding port 0 and closing at once gives a port that nothing listens on, so connections
		// to it are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		// With httpPort2 set, runtest also tests that port and reports it unreachable. The value
		// is reset to "0" afterwards.
		AppConfig.getInstance().setConfigValue("httpPort2", String.valueOf(closed));
		try {
			page = admin.get("/app?operation=troubleShootOld&st=runtest");
			assertTrue(page, page.contains("Port " + closed + " cannot be reached"));
		} finally {
			AppConfig.getInstance().setConfigValue("httpPort2", "0");
		}

		AppConfig.getInstance().setConfigValue("DiscoveryHost", "http://127.0.0.1:" + closed + "/");
		try {
			assertTrue(admin.get("/app?operation=troubleShootOld&st=runtest").contains("could not reach"));
		} finally {
			AppConfig.getInstance().setConfigValue("DiscoveryHost", host);
		}
	}

	@Test
	public void troubleshooterMailsTheAdminAndTheTestRecipient() throws Exception {
		int smtpPort;
		try (ServerSocket s = new ServerSocket(0)) {
			smtpPort = s.getLocalPort();
		}
		// The GreenMail SMTP server listens on a free loopback port found the same way as the
		// closed port above.
		GreenMail mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", "smtp"));
		mail.start();
		// setConfigValue returns false when the key is absent, and in that case the key is added
		// instead.
		if (!AppConfig.getInstance().setConfigValue("smtpPort", String.valueOf(smtpPort))) {
			AppConfig.getInstance().addConfigValue("smtpPort", String.valueOf(smtpPort), (short) 2);
		}
		try {
			String page = TestServer.admin().get("/app?operation=troubleshoot");
			assertTrue(page, page.contains("sent to the administrator and to tsTester@mailtest.example"));
			// Exactly two messages arrive: one for the administrator and one for the test
			// recipient named on the page.
			assertEquals(2, mail.getReceivedMessages().length);
			assertTrue(TestServer.admin().get("/app?operation=troubleshoot&skip=1").contains("Test email: not tested"));
		} finally {
			// Resets the port to 25, not to any earlier value.
			AppConfig.getInstance().setConfigValue("smtpPort", "25");
			mail.stop();
		}
	}
}
