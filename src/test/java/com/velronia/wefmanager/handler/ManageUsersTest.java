/*
 * Tests the admin's user and folder pages over HTTP and checks the result through the folder list
 * that each user gets after logging in. Users, folders and config persist across tests in the same
 * server, so each test uses its own logins and folder names. Login codes and IP restrictions are
 * tested both over the network and directly on SecurityManager, using a proxy request that answers
 * only getRemoteAddr.
 */
package com.velronia.wefmanager.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronia.commons.net.mail.MailTests;
import com.velronia.sradef.TestServer;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.handler.SimpleLoginHandler;
import com.velronia.stubs.DiscoveryStandIn;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.junit.Assume;
import org.junit.Test;

/**
 * The admin's user pages (operation mngUsers) and shared folders (mngFolders), as the users see them
 * through the web service's folder list.
 */
public class ManageUsersTest {
	static final String USERS = "/app?operation=mngUsers";

	static String addUser(TestServer.Client admin, String login, String pwd) {
		// modifyUser=false creates a new user, and the empty homePath gives no home folder.
		return admin.post(USERS, "st", "saveUser", "modifyUser", "false", "fullName", "Name of " + login, "login", login,
				"password", pwd, "homePath", "");
	}

	/** The folder list the user gets once logged in; "Not authorized" if the log-in fails */
	static String folders(TestServer.Client c) {
		// The folder list holds code="3" when the session is logged in.
		return c.get("/app?operation=ws&s=3&src=ip");
	}

	static String folders(String login, String pwd) {
		return folders(TestServer.login(login, pwd));
	}

	@Test
	public void usersSeeOnlyTheirFoldersWithTheRightsTheAdminGives() {
		TestServer.Client admin = TestServer.admin();
		String page = admin.post("/app?operation=mngFolders", "st", "addFolder", "sharedName", "alpha", "selectedPath",
				new File("shares/alpha").getAbsolutePath());
		assertTrue(page, page.contains("successfully created"));
		admin.post("/app?operation=mngFolders", "st", "addFolder", "sharedName", "beta", "selectedPath", new File("shares/beta").getAbsolutePath());
		addUser(admin, "alice", "alice-pw1");
		addUser(admin, "bob", "bob-pw1");
		// Flags left out of the post stay unset, so bob gets read without write.
		admin.post(USERS, "st", "associateFolderToUser", "ul", "alice", "folderName", "alpha", "read", "1", "write", "1", "includeFolders", "1");
		admin.post(USERS, "st", "associateFolderToUser", "ul", "bob", "folderName", "beta", "read", "1");

		String list = folders("alice", "alice-pw1");
		assertTrue(list, list.contains("allowRead=\"true\" allowWrite=\"true\">alpha<"));
		assertFalse(list, list.contains(">beta<"));
		list = folders("bob", "bob-pw1");
		assertTrue(list, list.contains("allowRead=\"true\" allowWrite=\"false\">beta<"));
		assertFalse(list, list.contains(">alpha<"));

		// bob gets write on beta and a new password
		admin.get(USERS + "&st=toggle&ul=bob&ix=0&ft=w");
		// modifyUser=true with oldLogin changes the password, and the old one then fails.
		admin.post(USERS, "st", "saveUser", "modifyUser", "true", "fullName", "Bob", "login", "bob", "oldLogin", "bob", "password", "bob-pw2",
				"homePath", "");
		assertTrue(folders("bob", "bob-pw2").contains("allowWrite=\"true\">beta<"));
		assertTrue(folders("bob", "bob-pw1").contains("Not authorized"));

		// a removed folder leaves its users, a removed user can no longer log in
		admin.get("/app?operation=mngFolders&st=removeFolder&fn=beta");
		assertFalse(folders("bob", "bob-pw2").contains(">beta<"));
		admin.get(USERS + "&st=removeUser&ul=alice");
		assertTrue(folders("alice", "alice-pw1").contains("Not authorized"));
		assertFalse(admin.get(USERS).contains("Name of alice"));
	}

	@Test
	public void duplicateOrEmptyLoginIsRefused() {
		TestServer.Client admin = TestServer.admin();
		addUser(admin, "carol", "carol-pw1");
		// "Carol" differs only in case and is still refused. A blank login is refused, and the
		// user level for an empty login is 0.
		assertTrue(addUser(admin, "Carol", "other-pw1").contains("already exists"));
		assertTrue(addUser(admin, " ", "other-pw1").contains("cannot be null"));
		// the first carol keeps her password
		assertTrue(folders("carol", "carol-pw1").contains("code=\"3\""));
		assertEquals(0, SecurityManager.getInstance().getUserLevel(""));
	}

	@Test
	public void newUserGetsAHomeDirectoryFilledFromTheTemplate() {
		TestServer.Client admin = TestServer.admin();
		// userHomeRoot is set only while hank is created, so only he gets a home folder. Its
		// ReadMe.htm comes from the template, and it is listed writable as SYNAMAN_USER_HOME.
		MailTests.config("userHomeRoot", new File("homes").getAbsolutePath());
		try {
			addUser(admin, "hank", "hank-pw1");
		} finally {
			MailTests.config("userHomeRoot", "");
		}
		assertTrue(new File("homes/hank/ReadMe.htm").exists());
		assertTrue(folders("hank", "hank-pw1").contains("allowWrite=\"true\">SYNAMAN_USER_HOME<"));
	}

	@Test
	public void newUserKeepsTheTemplateUsersFoldersAfterARestart() throws Exception {
		TestServer.Client admin = TestServer.admin();
		// A user named as the template, in lower case, gets the gamma folder. tina, who is created
		// while that user exists, must still see gamma after loadConfig re-reads the stored
		// config. The template user is removed in finally.
		String template = UserManager.templateUserName.toLowerCase();
		admin.post("/app?operation=mngFolders", "st", "addFolder", "sharedName", "gamma", "selectedPath", new File("shares/gamma").getAbsolutePath());
		addUser(admin, template, "templ-pw1");
		admin.post(USERS, "st", "associateFolderToUser", "ul", template, "folderName", "gamma", "read", "1");
		Method load = UserManager.class.getDeclaredMethod("loadConfig");
		load.setAccessible(true);
		try {
			addUser(admin, "tina", "tina-pw1");
			load.invoke(UserManager.getInstance());		// what a restart reads
		} finally {
			admin.get(USERS + "&st=removeUser&ul=" + template);
		}
		assertTrue(folders("tina", "tina-pw1").contains(">gamma<"));
	}

	@Test
	public void loginUrlLogsTheUserInUntilItExpires() throws Exception {
		TestServer.Client admin = TestServer.admin();
		addUser(admin, "dave", "dave-pw1");
		// the link's host is the server's public address, which the discovery server tells
		DiscoveryStandIn discovery = new DiscoveryStandIn();
		String discoveryHost = AppConfig.getInstance().getStringValue("DiscoveryHost");
		Matcher m;
		try {
			MailTests.config("DiscoveryHost", "http://127.0.0.1:" + discovery.start(0) + "/");
			m = Pattern.compile("login&(?:amp;)?ucode=([A-Za-z0-9_-]+)").matcher(admin.get(USERS + "&st=loginUrl&ul=dave"));
		} finally {
			MailTests.config("DiscoveryHost", discoveryHost);
			discovery.stop();
		}
		assertTrue(m.find());
		TestServer.Client c = TestServer.anonymous();
		c.get("/app?operation=login&ucode=" + m.group(1));
		assertTrue(folders(c).contains("code=\"3\""));

		// A code whose expiry is one second past gives the expired page and no session.
		String expired = SimpleLoginHandler.createCode("dave", SecurityManager.getInstance().getPassword("dave"), System.currentTimeMillis() - 1000);
		c = TestServer.anonymous();
		assertTrue(c.get("/app?operation=login&ucode=" + expired).contains("expired"));
		assertTrue(folders(c).contains("Not authorized"));

		// a user who may log in from this machine only: the code is refused from the machine's network address
		SecurityManager.getInstance().alterIPRestriction("dave", "localhost");
		String answer = getFromNetworkAddress("/app?operation=login&ucode=" + m.group(1));
		Assume.assumeNotNull(answer);
		assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.contains("not valid"));
	}

	/** A GET from an address of this machine that is not loopback, to the server on that address; null without one. */
	private static String getFromNetworkAddress(String pathAndQuery) throws Exception {
		// Uses the first up interface that has a non-loopback IPv4 address. The socket binds its
		// local side to that address, so the server sees it as the remote address. Connection:
		// close lets readAllBytes end when the server closes the connection.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(ni.getInetAddresses())) {
				if (ni.isUp() && a instanceof Inet4Address && !a.isLoopbackAddress()) {
					try (Socket s = new Socket(a, URI.create(TestServer.url()).getPort(), a, 0)) {
						s.getOutputStream().write(("GET " + pathAndQuery + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n")
								.getBytes(StandardCharsets.UTF_8));
						return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
					}
				}
			}
		}
		return null;
	}

	private static HttpServletRequest from(String ip) {
		// Every method other than getRemoteAddr returns null, which is enough for checkUser here.
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(p, method, args) -> method.getName().equals("getRemoteAddr") ? ip : null);
	}

	@Test
	public void adminRestrictedToLocalhostIsRefusedFromElsewhere() {
		TestServer.url();
		SecurityManager sm = SecurityManager.getInstance();
		sm.alterIPRestriction("admin", "localhost");
		try {
			assertEquals(2, sm.checkUser("admin", TestServer.ADMIN_PASSWORD, from("127.0.0.1")));
			assertEquals(0, sm.checkUser("admin", TestServer.ADMIN_PASSWORD, from("192.0.2.7")));
		} finally {
			sm.alterIPRestriction("admin", "");
		}
	}
}
