/*
 * Runs the embedded SMTP server of the running test server against a Wiser relay that acts as the
 * smart host, and checks what arrives there. setUp waits for the delayed start-up, points the
 * outbound mail at the relay, and configures two inbound ports. The first port is plain and the
 * second allows AUTH. The listeners are then started with those settings. Tests that change
 * settings put them back in finally blocks and, where needed, restart the listeners. Every check
 * counts the relay's messages before sending, because the relay is shared by all tests in the
 * class.
 */
package com.velronia.wefmanager.filechange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velronia.commons.net.mail.AuthDelegateCache;
import com.velronia.commons.net.mail.JavaMailWrapperSendException;
import com.velronia.commons.net.mail.MailTests;
import com.velronia.commons.net.mail.RawMail;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.net.smtp.SmtpMailSender;
import com.velronia.sradef.TestServer;
import com.velronia.wefmanager.util.MailStoragePaths;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Random;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.subethamail.wiser.Wiser;

public class EmbeddedSmtpServerTest {
	/**
	 * Collects every mail the embedded server forwards to its smart host.
	 */
	private static Wiser relay;
	/**
	 * Inbound port where AUTH is not allowed; it only accepts mail to relay when
	 * inboundSmtpIsOpenRelay is true.
	 */
	private static int noAuthPort;
	/**
	 * Inbound port that offers and checks AUTH.
	 */
	private static int authPort;

	@BeforeClass
	public static void setUp() throws Exception {
		String url = TestServer.url();
		// The start-up starts the configured listeners after a delay: let it pass before configuring them here
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			// Joins every thread whose stack shows DelayedStartupTask, so that the start-up does
			// not later start listeners over the ones configured here.
			if (Arrays.toString(t.getValue()).contains("DelayedStartupTask")) {
				t.getKey().join();
			}
		}
		int port = MailTests.freePort();
		relay = MailTests.mailServer(port);
		// Makes the relay's port the server's outgoing mail host.
		MailTests.useMailServer(port);
		noAuthPort = MailTests.freePort();
		authPort = MailTests.freePort();
		// Mail above 20 KB has its attachments replaced by links. Relaying is closed, AUTH is kept
		// off the primary port, and the public address is the test server's host and port, so
		// links in relayed mail point back to it.
		MailTests.config("useSmartHost", "true", "minEmailSizeForSmtp", "20kb", "inboundSmtpIsOpenRelay", "false",
				"inboundSmtpPort", String.valueOf(noAuthPort), "inboundSmtpPort2", String.valueOf(authPort),
				"authAllowedOnPrimarySmtpPort", "false", "publicIPForUrl", url.substring("http://".length()));
		// Started only after the configuration so that the listeners bind the ports chosen above.
		EmbeddedSmtpServer.getInstance().startListeners();
	}

	@AfterClass
	public static void tearDown() {
		EmbeddedSmtpServer.getInstance().stopListeners();
		relay.stop();
	}

	/**
	 * count is the total number of messages expected on the relay; the count-th one is returned,
	 * after waiting for it to arrive.
	 */
	private static MimeMessage nextRelayed(int count) throws Exception {
		return MailTests.received(relay, count).get(count - 1).getMimeMessage();
	}

	@Test
	public void largeMailIsRelayedWithItsAttachmentsReplacedByALink() throws Exception {
		// 40,000 random bytes, above the 20 KB threshold, so this attachment is detached.
		byte[] plans = new byte[40000];
		new Random(7).nextBytes(plans);
		File dir = Files.createTempDirectory("att").toFile();
		File large = new File(dir, "plans.bin");
		Files.write(large.toPath(), plans);
		File small = new File(dir, "notes.txt");
		Files.write(small.toPath(), "short notes".getBytes());

		int before = relay.getMessages().size();
		// Sends over the AUTH port as admin, since unauthenticated relaying is refused.
		SmtpMailer client = new SmtpMailer("127.0.0.1:" + authPort, "admin", TestServer.ADMIN_PASSWORD, true, false, false);
		client.setFromAddress(TestServer.ADMIN_EMAIL);
		client.sendEmailWithAttachments("bob@example.org", "", "", "Plans", "See attached", false, Arrays.asList(large, small));

		MimeMessage m = nextRelayed(before + 1);
		assertEquals("Plans", m.getSubject());
		// Under 20,000 bytes, which shows the 40,000-byte attachment is no longer carried in the
		// mail.
		assertTrue(m.getSize() < 20000);
		String raw = new String(Files.readAllBytes(writeTo(m).toPath()));
		assertTrue(raw, raw.contains("plans.bin") && raw.contains("notes.txt"));
		assertTrue("a public link of this server", raw.contains(TestServer.url() + "/app?operation=pubopp&id="));
		// Captures the link id after "pubopp&id=" so it can be looked up in the public link
		// manager.
		java.util.regex.Matcher id = java.util.regex.Pattern.compile("pubopp&id=([\\w@.$]+)").matcher(raw);
		assertTrue(id.find());
		assertEquals("the link opens the attachment repository", "tmp4smtp$",
				com.velronia.wefmanager.util.PublicLinkManager.getInstance().findValidLink(id.group(1)).getMountPoint());

		File detached = null;
		// Each entry of the mail storage folder 1 is searched for plans.bin, since the exact
		// sub-folder is not known in advance.
		for (File f : new File(MailStoragePaths.getFolderPath(1)).listFiles()) {
			if (new File(f, "plans.bin").exists()) {
				detached = new File(f, "plans.bin");
			}
		}
		assertNotNull("the attachment is kept in the repository", detached);
		assertArrayEquals(plans, Files.readAllBytes(detached.toPath()));
	}

	private static File writeTo(MimeMessage m) throws Exception {
		File f = File.createTempFile("relayed", ".eml");
		SmtpMailer.writeMessageToFile(m, f);
		return f;
	}

	/** The older detachment logic: a boundary given without quotes, the link as the mail's last part. */
	@Test
	public void olderDetachmentLogicAddsTheLinkAsAPart() throws Exception {
		// 30,000 random bytes, again above the 20 KB threshold.
		byte[] big = new byte[30000];
		new Random(9).nextBytes(big);
		String mail = "From: eve@outside.example\r\nTo: bob@example.org\r\nSubject: Old logic\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/mixed; boundary=XyZ; x-note=\"n\"\r\n\r\n--XyZ\r\n"
				+ "Content-Type: application/octet-stream\r\nContent-Disposition: attachment; filename=\"big.bin\"\r\n"
				+ "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(big)
				+ "\r\n--XyZ\r\nContent-Type: text/plain\r\n\r\nthe end\r\n--XyZ--\r\n";
		// The older logic also needs an open relay, because this mail arrives on the no-AUTH port;
		// both settings are reset in the finally block.
		MailTests.config("UserOlderDetachmentLogic", "true", "inboundSmtpIsOpenRelay", "true");
		try {
			int before = relay.getMessages().size();
			new SmtpMailSender().sendToHost("127.0.0.1:" + noAuthPort, new RawMail(mail.getBytes()), "bob@example.org", "eve@outside.example");
			MimeMultipart parts = (MimeMultipart) nextRelayed(before + 1).getContent();
			// The mail had the attachment and a text part. After detaching it has two parts, and
			// the second holds the link.
			assertEquals("the attachment is detached", 2, parts.getCount());
			assertTrue(parts.getBodyPart(1).getContent().toString().contains("operation=pubopp"));
		} finally {
			MailTests.config("UserOlderDetachmentLogic", "false", "inboundSmtpIsOpenRelay", "false");
		}
	}

	@Test
	public void unauthenticatedSendersMayRelayOnlyOnAnOpenRelay() throws Exception {
		RawMail mail = new RawMail("From: eve@outside.example\r\nTo: bob@example.org\r\nSubject: Hi\r\n\r\nsmall mail\r\n".getBytes());
		try {
			new SmtpMailSender().sendToHost("127.0.0.1:" + noAuthPort, mail, "bob@example.org", "eve@outside.example");
			fail("relayed for an unknown sender");
		} catch (JavaMailWrapperSendException e) {
			// A refusal on the no-AUTH port surfaces as severity 1 with return code 1009, and the
			// message carries the server's 550 reply.
			assertEquals("a refused sender is a permanent failure", 1, e.getSeverityLevel());
			assertEquals(1009, e.getSmtpReturnCode());
			assertTrue(e.getMessage(), e.getMessage().contains("550") && e.getMessage().contains("Relaying denied"));
		}

		MailTests.config("inboundSmtpIsOpenRelay", "true");
		try {
			int before = relay.getMessages().size();
			new SmtpMailSender().sendToHost("127.0.0.1:" + noAuthPort, mail, "bob@example.org", "eve@outside.example");
			MimeMessage m = nextRelayed(before + 1);
			assertTrue("passed through unchanged", m.getContent().toString().startsWith("small mail"));
			// A small relayed mail is passed on with its body intact and an X-SMNDR header added.
			assertNotNull("marked as not to be bounced", m.getHeader("X-SMNDR"));
		} finally {
			MailTests.config("inboundSmtpIsOpenRelay", "false");
		}
	}

	@Test
	public void authIsOfferedAndCheckedOnlyWhereAllowed() {
		int noAuth = SmtpMailer.verifyServer("127.0.0.1", noAuthPort);
		int auth = SmtpMailer.verifyServer("127.0.0.1", authPort);
		// Only the bits of 0x3b are compared. The AUTH port's result has bits 0x18 set beyond the
		// 0x03 of the plain port.
		assertEquals("EHLO without AUTH", 3, noAuth & 0x3b);
		assertEquals("EHLO with AUTH LOGIN and PLAIN", 0x1b, auth & 0x3b);

		// Password checks are delegated to the AUTH port, so each verifyPassword call
		// authenticates against the embedded server.
		AuthDelegateCache.getInstance().configure("127.0.0.1", authPort, 0);
		assertFalse(AuthDelegateCache.getInstance().verifyPassword("admin", "wrong"));
		assertTrue(AuthDelegateCache.getInstance().verifyPassword("admin", TestServer.ADMIN_PASSWORD));
	}

	@Test
	public void startTlsIsUsedWhenTheServerOffersIt() throws Exception {
		// A throwaway PKCS12 keystore with a self-signed key for CN=localhost, made with the
		// running JDK's keytool.
		File keystore = new File(Files.createTempDirectory("tls").toFile(), "smtp.p12");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "smtp", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit")
				.inheritIO().start();
		assertEquals(0, p.waitFor());
		// These system properties are JVM-wide, so they stay set for the rest of the test run.
		System.setProperty("javax.net.ssl.keyStore", keystore.getPath());
		System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
		System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
		System.setProperty("https.server.is.using.ssl", "true");
		MailTests.config("useSTARTTLS4EmbeddedSmtp", "true", "inboundSmtpIsOpenRelay", "true");
		// The listeners are restarted so that they pick up the STARTTLS setting and the keystore.
		EmbeddedSmtpServer.getInstance().stopListeners();
		EmbeddedSmtpServer.getInstance().startListeners();
		try {
			// Bit 4 of the result is set once the plain port offers STARTTLS.
			assertEquals(4, SmtpMailer.verifyServer("127.0.0.1", noAuthPort) & 4);
			final boolean[] secure = new boolean[1];
			int before = relay.getMessages().size();
			// Overrides verifyConnection to record whether the socket in use by then is an
			// SSLSocket, and still lets the send go ahead.
			new SmtpMailSender() {
				@Override
				protected boolean verifyConnection(StringBuffer errorMsg) {
					secure[0] = socket instanceof SSLSocket;
					return true;
				}
			}.sendToHost("127.0.0.1:" + noAuthPort, new RawMail("Subject: Secret\r\n\r\nover TLS\r\n".getBytes()), "bob@example.org",
					"eve@outside.example");
			assertTrue("the message went over TLS", secure[0]);
			assertEquals("Secret", nextRelayed(before + 1).getSubject());
		} finally {
			// Turns STARTTLS and open relaying back off and restarts the listeners so that later
			// tests see the plain configuration.
			MailTests.config("useSTARTTLS4EmbeddedSmtp", "false", "inboundSmtpIsOpenRelay", "false");
			EmbeddedSmtpServer.getInstance().stopListeners();
			EmbeddedSmtpServer.getInstance().startListeners();
		}
	}
}
