/*
 * Checks that the restorePassword operation refuses the admin account, unknown addresses and users
 * whose password is kept in a directory. It also checks that a stored password is mailed to the
 * user's own address. For that part only, it starts a GreenMail server on a free port and repoints
 * the SMTP config. The previous values are restored in finally, even when an assertion fails.
 */
package com.velronia.wefmanager.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.velronia.commons.net.mail.MailTests;
import com.velronia.sradef.TestServer;
import com.velronia.sradef.auth.AppSecurityDelegate;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;

import org.junit.Test;

/**
 * Lost password (operation restorePassword): the password is mailed to the user's address.
 */
public class RestorePasswordTest {

	private static String restore(String id) {
		return TestServer.anonymous().post("/app?operation=restorePassword", "st", "restore", "email", id);
	}

	@Test
	public void lostPasswordIsMailedExceptForAdminAndDirectoryUsers() throws Exception {
		ManageUsersTest.addUser(TestServer.admin(), "gus@example.com", "gus-pw1");
		// Using DIRECTORY_PASSWORD as the stored password marks dirgus as a directory user, which
		// restore must refuse.
		SecurityManager.getInstance().addUser("dirgus", AppSecurityDelegate.DIRECTORY_PASSWORD, "", 1);
		assertTrue(restore("admin").contains("admin account"));
		assertTrue(restore("nobody@example.com").contains("not found"));
		assertTrue(restore("dirgus").contains("Active Directory"));

		int port = MailTests.freePort();
		GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		mail.start();
		String server = AppConfig.getInstance().getStringValue("smtpServer"), serverPort = AppConfig.getInstance().getStringValue("smtpPort");
		try {
			MailTests.config("smtpServer", "127.0.0.1", "smtpPort", String.valueOf(port));
			assertTrue(restore("gus@example.com").contains("sent successfully"));
			assertEquals(1, mail.getReceivedMessages().length);
			assertEquals("gus@example.com", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
			// The mail body must carry the password exactly as it was set when the user was added.
			assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("gus-pw1"));
		} finally {
			MailTests.config("smtpServer", server, "smtpPort", serverPort);
			mail.stop();
		}
	}
}
