package com.velronia.commons.net.mail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.velronia.sradef.config.AppConfig;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Settings and loopback mail servers for the mail tests.
 */
public final class MailTests {
	public static final String SMTP_USER = "mailer";
	public static final String SMTP_PASSWORD = "mailer-pw";

	private MailTests() {
	}

	/** Sets settings of the running test server: name, value, name, value, ... */
	public static void config(String... nameValuePairs) {
		AppConfig c = AppConfig.getInstance();
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			if (!c.setConfigValue(nameValuePairs[i], nameValuePairs[i + 1])) {
				c.addConfigValue(nameValuePairs[i], nameValuePairs[i + 1], AppConfig.TYPE_STRING);
			}
		}
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A mail server on 127.0.0.1 that knows the user SMTP_USER. */
	public static GreenMail greenMail(int port) {
		GreenMail g = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		g.setUser("mailer@example.com", SMTP_USER, SMTP_PASSWORD);
		g.start();
		return g;
	}

	/** Points the server's outgoing mail at the given mail server on this machine. */
	public static void useMailServer(int port) {
		config("smtpServer", "127.0.0.1", "smtpPort", String.valueOf(port), "smtpUser", SMTP_USER, "smtpPassword", SMTP_PASSWORD,
				"smtpSecurity", "None");
	}
}
