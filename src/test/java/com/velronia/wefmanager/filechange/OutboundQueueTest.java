/*
 * Queues a mail addressed to a port where nothing listens, lets the failed live attempt land in
 * the outbound queue, and then flushes the queue twice by hand. The first flush is the one allowed
 * retry and the second drops the mail. The non-delivery report must then reach the sender's
 * domain, played here by a Wiser server on port 25. queued() counts the queue's files on disk that
 * belong to this mail, so each step can be checked by file count.
 */
package com.velronia.wefmanager.filechange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velronia.commons.net.mail.MailTests;
import com.velronia.commons.net.mail.RawMail;
import com.velronia.sradef.TestServer;
import com.velronia.wefmanager.util.MailStoragePaths;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

public class OutboundQueueTest {

	/** The queued files of the test's mail. */
	private static int queued() throws Exception {
		// Counts only .eml files in mail storage folder 2 that contain this test's subject, so
		// mail queued by other tests is ignored.
		int n = 0;
		for (File f : new File(MailStoragePaths.getFolderPath(2)).listFiles((d, name) -> name.endsWith(".eml"))) {
			n += new String(Files.readAllBytes(f.toPath())).contains("Quarterly report") ? 1 : 0;
		}
		return n;
	}

	/**
	 * A mail to a server that refuses connections is queued, retried, then dropped with a
	 * non-delivery report to its sender, delivered directly to the sender's domain (localhost, port 25).
	 */
	@Test
	public void refusedMailIsRetriedThenBouncedToItsSender() throws Exception {
		TestServer.url();
		// Allows delivery to the loopback address, which the bounce to alice@localhost needs.
		System.setProperty("smtp.allowloopback", "true");
		MailTests.config("useSmartHost", "false", "SmtpRetryInterval", "0", "SmtpRetryCount", "1", "ndrDisabled", "false");
		// Port 25, because the bounce goes straight to the sender's domain, localhost, on the
		// standard port.
		Wiser senderDomain = MailTests.mailServer(25);
		try {
			OutboundQueue queue = OutboundQueue.getInstance();
			// Set on the queue instance as well as in the config, so the running queue uses them
			// at once.
			queue.retryIntervalMinutes = 0;
			queue.retryCount = 1;
			queue.ndrEnabled = true;
			// The destination header names a free port with no listener, so delivery is refused.
			String mail = "From: Alice <alice@localhost>\r\nTo: bob@example.org\r\nSubject: Quarterly report\r\n"
					+ "X-SMDestinationServer: 127.0.0.1:" + MailTests.freePort() + "\r\n\r\nHello Bob\r\n";
			queue.enqueue(new RawMail(mail.getBytes()), "bob@example.org");

			// Waits up to about ten seconds for the failed live attempt to be written to the
			// queue.
			for (int i = 0; i < 100 && queued() == 0; i++) {
				Thread.sleep(100);
			}
			assertEquals("the failed live attempt is queued", 1, queued());
			// Lets a moment pass so that the zero-minute retry interval has elapsed before the
			// flush.
			Thread.sleep(5);
			queue.flushQueue();
			assertEquals("one retry allowed", 1, queued());
			Thread.sleep(5);
			queue.flushQueue();
			// The second flush exceeds the retry count of 1, so the mail leaves the queue and a
			// bounce is sent.
			assertEquals(0, queued());

			WiserMessage bounce = MailTests.received(senderDomain, 1).get(0);
			assertEquals("a bounce has no sender", "", bounce.getEnvelopeSender());
			assertEquals("alice@localhost", bounce.getEnvelopeReceiver());
			MimeMessage ndr = bounce.getMimeMessage();
			String body = (String) ndr.getContent();
			assertTrue(body, body.contains("bob@example.org") && body.contains("Could not send email after several retries."));
		} finally {
			senderDomain.stop();
		}
	}
}
