package com.velronia.commons.net.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.sradef.TestServer;
import com.velronia.sradef.servlet.handler.BaseHandler;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SmtpMailerTest {
	private static GreenMail mailServer;

	@BeforeClass
	public static void setUp() throws Exception {
		TestServer.url();
		int port = MailTests.freePort();
		mailServer = MailTests.greenMail(port);
		MailTests.useMailServer(port);
		MailTests.config("adminEmail", TestServer.ADMIN_EMAIL);
	}

	@AfterClass
	public static void tearDown() {
		mailServer.stop();
	}

	@Test
	public void configuredMailerSendsThroughTheConfiguredServer() throws Exception {
		BaseHandler.getMailer("Tester").sendEmail(TestServer.ADMIN_EMAIL, "", "", "Support expiry", "Body of the admin mail");
		assertTrue(mailServer.waitForIncomingEmail(10000, 1));
		MimeMessage m = mailServer.getReceivedMessages()[0];
		assertEquals("Support expiry", m.getSubject());
		assertEquals(TestServer.ADMIN_EMAIL, m.getAllRecipients()[0].toString());
		assertEquals("Tester <" + TestServer.ADMIN_EMAIL + ">", m.getFrom()[0].toString());
	}

	@Test
	public void wrongPasswordAndMissingRecipientAreRefused() {
		MailTests.config("smtpPassword", "wrong");
		try {
			BaseHandler.getMailer().sendEmail(TestServer.ADMIN_EMAIL, "", "", "s", "b");
			fail("sent with a wrong password");
		} catch (VelroniaException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("535") || e.getMessage().toLowerCase().contains("auth"));
		} finally {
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
