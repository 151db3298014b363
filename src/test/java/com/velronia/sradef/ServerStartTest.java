/*
 * End-to-end checks against the shared test server: the setup hand-over, log-in and sessions,
 * access to pages, the not-found and direct-JSP answers, blocking after failed log-ins, and a
 * restart. Every request except those from loginFrom goes through TestServer.Client, which keeps
 * its own cookies and follows redirects.
 */
package com.velronia.sradef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.ServerManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ServerStartTest {

	@Test
	public void newInstallGoesThroughSetupThenAdminLogsInToHome() {
		TestServer.url();
		TestServer.Client admin = TestServer.admin();
		String home = admin.get("/app");
		assertEquals(200, admin.status());
		// A page without the pwd field means the admin got past the log-in form.
		assertFalse(home, home.contains("name=\"pwd\""));
		// setup is done: the wizard now hands over to the configuration
		assertFalse(TestServer.anonymous().get("/app").contains("operation=setup&st=step2"));
	}

	@Test
	public void logInStartsANewSession() {
		TestServer.Client c = TestServer.anonymous();
		c.get("/app?operation=login");
		String before = c.sessionId();
		c.post("/app?operation=login", "user", "admin", "pwd", TestServer.ADMIN_PASSWORD);
		assertNotNull(before);
		// A different id after log-in shows that the server starts a new session instead of
		// keeping the one made before.
		assertNotEquals("the session known before the log-in is not the logged-in one", before, c.sessionId());
		assertFalse(c.get("/app").contains("name=\"pwd\""));
	}

	@Test
	public void userPagesAskForLogin() {
		assertTrue(TestServer.anonymous().get("/app?operation=home").contains("name=\"pwd\""));
	}

	@Test
	public void unknownOperationShowsNotFound() {
		String page = TestServer.anonymous().get("/app?operation=noSuchPage");
		assertTrue(page, page.contains("Not found"));
	}

	@Test
	public void directJspRequestIsRefused() {
		TestServer.Client c = TestServer.anonymous();
		c.get("/Login.jsp");
		assertEquals(404, c.status());
	}

	/** Posts a log-in from another loopback address, so the block does not hit the other tests. */
	private static String loginFrom(String localAddress, String user, String pwd) throws Exception {
		URI u = URI.create(TestServer.url());
		try (Socket s = new Socket(InetAddress.getByName(u.getHost()), u.getPort(), InetAddress.getByName(localAddress), 0)) {
			String body = "user=" + user + "&pwd=" + pwd;
			OutputStream out = s.getOutputStream();
			// Values are sent without URL encoding, and Content-Length counts chars, which equals
			// bytes only because the form is plain ASCII; Connection: close lets readAllBytes end
			// when the server closes.
			out.write(("POST /app?operation=login HTTP/1.1\r\nHost: " + u.getHost() + ":" + u.getPort()
					+ "\r\nContent-Type: application/x-www-form-urlencoded\r\nConnection: close\r\nContent-Length: "
					+ body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
			InputStream in = s.getInputStream();
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void repeatedFailuresBlockTheAddress() throws Exception {
		for (int i = 0; i < 5; i++) {
			assertTrue(loginFrom("127.0.0.2", "admin", "wrong").contains("not correct"));
		}
		String answer = loginFrom("127.0.0.2", "admin", TestServer.ADMIN_PASSWORD);
		assertTrue(answer, answer.contains("Too many failed"));
		assertTrue(loginFrom("127.0.0.3", "admin", TestServer.ADMIN_PASSWORD).startsWith("HTTP/1.1 302"));
	}

	@Test
	public void restartWithoutTheLauncherLeavesTheServerUp() throws Exception {
		TestServer.url();
		// The case under test is a restart with no AppLauncher.jar in the patches folder.
		assertFalse(new File(StaticConfig.getInstance().getPatchesFolder(), "AppLauncher.jar").exists());
		ServerManager.getInstance().restart("127.0.0.1");
		// Gives the restart two seconds before checking that the server still answers 200.
		Thread.sleep(2000);
		TestServer.Client c = TestServer.anonymous();
		c.get("/app");
		assertEquals(200, c.status());
	}
}
