/*
 * Helpers for the mail tests: they change the running server's config, start a loopback Wiser SMTP
 * server that requires the fixed login, and wait for its messages. Tests start the server with
 * TestServer.url before calling config, then point outgoing mail at a free port with
 * useMailServer.
 */
package com.velronia.commons.net.mail;

import com.velronia.sradef.config.AppConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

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
		// A name for which setConfigValue returns false is added as a new string value; an
		// unpaired last name is ignored.
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			if (!c.setConfigValue(nameValuePairs[i], nameValuePairs[i + 1])) {
				c.addConfigValue(nameValuePairs[i], nameValuePairs[i + 1], AppConfig.TYPE_STRING);
			}
		}
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system pick a free port, which is closed again before the caller binds
		// it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A mail server on 127.0.0.1 that takes every mail and checks the AUTH of SMTP_USER. */
	public static Wiser mailServer(int port) {
		Wiser w = new Wiser(port);
		w.getServer().setBindAddress(InetAddress.getLoopbackAddress());
		// Any other user or password throws LoginFailedException, and the SMTP server answers that
		// with a refused AUTH.
		w.getServer().setAuthenticationHandlerFactory(new EasyAuthenticationHandlerFactory((user, password) -> {
			if (!SMTP_USER.equals(user) || !SMTP_PASSWORD.equals(password)) {
				throw new LoginFailedException();
			}
		}));
		w.start();
		return w;
	}

	/** Waits until the server holds the given number of mails, 15 seconds at most. */
	public static List<WiserMessage> received(Wiser w, int count) throws InterruptedException {
		// Polls every 100 ms, up to 150 times, and returns whatever arrived even when that is
		// fewer than count, leaving the check to the caller.
		for (int i = 0; i < 150 && w.getMessages().size() < count; i++) {
			Thread.sleep(100);
		}
		return w.getMessages();
	}

	/** Points the server's outgoing mail at the given mail server on this machine. */
	public static void useMailServer(int port) {
		config("smtpServer", "127.0.0.1", "smtpPort", String.valueOf(port), "smtpUser", SMTP_USER, "smtpPassword", SMTP_PASSWORD,
				"smtpSecurity", "None");
	}
}
