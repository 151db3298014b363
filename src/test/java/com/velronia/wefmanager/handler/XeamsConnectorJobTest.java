/*
 * Sends a stored mail with an attachment to the server through the connector client, as a mail
 * gateway would, and checks the reply. With the XeamsIP config empty, the sender is refused as not
 * authorized. Once XeamsIP names the loopback address and publicIPForUrl names the server's host
 * and port, the server returns the mail MODIFIED. In that reply the attachment's content is
 * removed and a link back to the server is put in.
 */
package com.velronia.wefmanager.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronia.commons.integration.synaman.CommResult;
import com.velronia.commons.integration.synaman.CommResult.CommResultState;
import com.velronia.commons.integration.synaman.SynaManClient;
import com.velronia.commons.net.mail.MailTests;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.sradef.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;

public class XeamsConnectorJobTest {

	@Test
	public void gatewayGetsItsMailBackWithTheAttachmentReplacedByALink() throws Exception {
		String url = TestServer.url();
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom("carol@example.org");
		m.setRecipients(MimeMessage.RecipientType.TO, "dave@example.org");
		m.setSubject("Contract");
		MimeBodyPart text = new MimeBodyPart();
		text.setText("Please sign.");
		MimeBodyPart attachment = new MimeBodyPart();
		// The CONTRACT-TEXT- prefix marks the attachment's content, so the rewritten mail can be
		// checked for its absence.
		attachment.setText("CONTRACT-TEXT-" + "x".repeat(3000));
		attachment.setFileName("contract.txt");
		m.setContent(new MimeMultipart(text, attachment));
		File mail = File.createTempFile("xeams", ".eml");
		SmtpMailer.writeMessageToFile(m, mail);

		MailTests.config("XeamsIP", "");
		CommResult refused = new SynaManClient().sendFile(url, mail, "127.0.0.1");
		assertEquals(CommResultState.ERROR, refused.getState());
		assertTrue(refused.getMessage(), refused.getMessage().contains("not authorized"));

		MailTests.config("XeamsIP", "127.0.0.1", "publicIPForUrl", url.substring("http://".length()));
		CommResult ret = new SynaManClient().sendFile(url, mail, "127.0.0.1");
		assertEquals(ret.getMessage(), CommResultState.MODIFIED, ret.getState());
		assertTrue(ret.getMinEmailSize() > 0);
		String rewritten = new String(Files.readAllBytes(ret.getFile().toPath()));
		assertFalse(rewritten.contains("CONTRACT-TEXT-"));
		assertTrue(rewritten, rewritten.contains("Please sign.") && rewritten.contains("contract.txt") && rewritten.contains(url + "/app?operation="));
	}
}
