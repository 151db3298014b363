/*
 * Checks that folder watchers get mail on uploads and that global notification settings are stored
 * but send nothing, using a GreenMail SMTP server on loopback. The class setup creates the fixture
 * user and starts the mail server on a free port. It then points the smtpServer and smtpPort
 * config at that server, keeping the old values for the teardown to put back. Tests count the
 * received messages before acting and compare afterwards, because the inbox is shared and grows
 * across tests.
 */
package com.velronia.wefmanager.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.velronia.sradef.TestServer;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.FileFixture;

import java.io.File;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Folder notifications (operation folderNotifications) and global notifications (operation
 * globalNotifications), with a mail server on loopback.
 */
public class NotificationsTest {
	private static final String U = "nfuser";
	private static GreenMail mail;
	private static String smtpServer, smtpPort;

	/**
	 * Writes a config value, adding the key with type 1 when setConfigValue returns false, so the
	 * SMTP keys are set whether or not the config already holds them.
	 */
	private static void set(String key, String value) {
		if (!AppConfig.getInstance().setConfigValue(key, value)) {
			AppConfig.getInstance().addConfigValue(key, value, (short) 1);
		}
	}

	@BeforeClass
	public static void startMailServer() throws Exception {
		FileFixture.create(U);
		int port;
		// Port 0 lets the OS pick a free port, which is read here and released before GreenMail
		// binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		mail.start();
		smtpServer = AppConfig.getInstance().getStringValue("smtpServer");
		smtpPort = AppConfig.getInstance().getStringValue("smtpPort");
		set("smtpServer", "127.0.0.1");
		set("smtpPort", String.valueOf(port));
	}

	@AfterClass
	public static void stopMailServer() {
		set("smtpServer", smtpServer);
		set("smtpPort", smtpPort);
		mail.stop();
	}

	/**
	 * Logs in as the fixture user and lists the root of its read-write folder through web service
	 * command 4; every upload in this class goes through this step before posting to operation up.
	 */
	private static TestServer.Client userInFolder() {
		TestServer.Client c = TestServer.login(U, FileFixture.PASSWORD);
		c.post("/app", "operation", "ws", "s", "4", "mp", U + "rw$", "fp", "", "fs", "");
		return c;
	}

	@Test
	public void folderWatcherIsMailedOnTheEventsHeChose() throws Exception {
		TestServer.Client admin = TestServer.admin();
		String page = admin.post("/app?operation=folderNotifications", "st", "add", "fn", U + "rw", "email", "Watcher@Example.com", "upload", "1");
		// The address was entered with capitals; both the page and UserMappings.xml must hold it
		// in lower case, and an address without an at sign is refused.
		assertTrue(page, page.contains("watcher@example.com"));
		assertTrue(admin.post("/app?operation=folderNotifications", "st", "add", "fn", U + "rw", "email", "no-at-sign")
				.contains("does not appear to be a valid email address"));
		assertTrue(FileFixture.read(new File("config/UserMappings.xml")).contains("email=\"watcher@example.com\""));

		int before = mail.getReceivedMessages().length;
		TestServer.Client user = userInFolder();
		user.upload("/app?operation=up", "dnload", "n.txt", "note".getBytes());
		// One upload to the watched folder produces exactly one message, addressed to the watcher;
		// the download that follows must add none.
		assertEquals(before + 1, mail.getReceivedMessages().length);
		assertEquals("watcher@example.com", mail.getReceivedMessages()[before].getAllRecipients()[0].toString());
		assertEquals("note", user.get("/app?operation=dn&fn=" + URLEncoder.encode(U + "rw$/n.txt", StandardCharsets.UTF_8)));
		assertEquals("no mail on a download", before + 1, mail.getReceivedMessages().length);

		page = admin.get("/app?operation=folderNotifications&st=remove&fn=" + U + "rw&email=watcher@example.com");
		assertFalse(page, page.contains("watcher@example.com"));
		// With the watcher removed, another upload must send nothing, so the count stays where the
		// first upload left it.
		userInFolder().upload("/app?operation=up", "dnload", "m.txt", "more".getBytes());
		assertEquals(before + 1, mail.getReceivedMessages().length);
	}

	@Test
	public void globalNotificationSettingsAreKeptButSendNothingBelowEnterprise() throws Exception {
		TestServer.Client admin = TestServer.admin();
		assertTrue(admin.get("/app?operation=globalNotifications").contains("SynaMan $EVENT notification"));
		// Saving stores the recipients under the GlobalNotificationRecipients config key and shows
		// the subject template on the settings page; the upload below then proves that no mail
		// leaves at all.
		admin.post("/app?operation=globalNotifications", "st", "save", "recipients", "all@example.com", "subject", "Got $EVENT");
		assertEquals("all@example.com", AppConfig.getInstance().getStringValue("GlobalNotificationRecipients"));
		assertTrue(admin.get("/app?operation=globalNotifications").contains("Got $EVENT"));

		int before = mail.getReceivedMessages().length;
		userInFolder().upload("/app?operation=up", "dnload", "g.txt", "global".getBytes());
		assertEquals(before, mail.getReceivedMessages().length);
	}
}
