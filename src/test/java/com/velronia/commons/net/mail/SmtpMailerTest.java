/*
 * Sends real mail through the configured mailer to a loopback Wiser server. On success the tests
 * check the envelope and headers; on a refused login or a missing recipient they check the error
 * code and message. setUp starts the test server first, because the mail settings are written into
 * its running config.
 */
package com.velronia.commons.net.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.sradef.TestServer;
import com.velronia.sradef.servlet.handler.BaseHandler;

import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

public class SmtpMailerTest {
	private static Wiser mailServer;

	@BeforeClass
	public static void setUp() throws Exception {
		TestServer.url();
		int port = MailTests.freePort();
		mailServer = MailTests.mailServer(port);
		MailTests.useMailServer(port);
		MailTests.config("adminEmail", TestServer.ADMIN_EMAIL);
	}

	@AfterClass
	public static void tearDown() {
		mailServer.stop();
	}

	@Test
	public void configuredMailerSendsThroughTheConfiguredServer() throws Exception {
		// The name given to getMailer becomes the From display name, while the envelope sender is
		// adminEmail, as the asserts below check.
		BaseHandler.getMailer("Tester").sendEmail("bob@example.org", "", "", "Support expiry", "Body of the mail");
		List<WiserMessage> mails = MailTests.received(mailServer, 1);
		assertEquals(1, mails.size());
		assertEquals(TestServer.ADMIN_EMAIL, mails.get(0).getEnvelopeSender());
		assertEquals("bob@example.org", mails.get(0).getEnvelopeReceiver());
		MimeMessage m = mails.get(0).getMimeMessage();
		assertEquals("Support expiry", m.getSubject());
		assertEquals("Tester <" + TestServer.ADMIN_EMAIL + ">", m.getFrom()[0].toString());
	}

	@Test
	public void wrongPasswordAndMissingRecipientAreRefused() {
		MailTests.config("smtpPassword", "wrong");
		try {
			BaseHandler.getMailer().sendEmail("bob@example.org", "", "", "s", "b");
			fail("sent with a wrong password");
		} catch (VelroniaException e) {
			// 535 is the SMTP reply for rejected credentials, so this shows the server's refusal
			// is carried in the exception, with error code 1.
			assertEquals("cannot connect", 1, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains("535"));
		} finally {
			// Restores the password even when an assert fails, so the second half and later tests
			// send with the right login.
			MailTests.config("smtpPassword", MailTests.SMTP_PASSWORD);
		}
		try {
			BaseHandler.getMailer().sendEmail("", "", "", "s", "b");
			fail("sent without a recipient");
		} catch (VelroniaException e) {
			assertEquals("No recipient specified", e.getMessage());
		}
	}
}
