/*
 * A constant table of SMTP command verbs, looked up by index; the class exists only to hold it.
 */
package com.velronia.commons.util.net.smtp;

/**
 * SMTP command verbs, by the index the client sends them with. MAIL and RCPT carry their colon,
 * since the client joins the address to them without a space.
 */
final class SmtpCommand {
	/**
	 * The order fixes each verb's index, so inserting an entry shifts every later command; QUIT,
	 * for example, sits at 13.
	 */
	static final String[] COMMANDS = { "HELO", "MAIL FROM:", "RCPT TO:", "DATA", "SEND FROM:", "SOML FROM:", "SAML FROM:", "RSET",
			"VRFY", "EXPN", "HELP", "NOOP", "TURN", "QUIT", "EHLO", "STARTTLS" };

	private SmtpCommand() {
	}
}
