/*
 * Adds only a name: both constructors pass their arguments straight to SmtpMailer, and sendMail
 * forwards to sendEmail.
 */
package com.velronia.commons.net.mail;

/**
 * The mailer under the name some handlers use for it.
 */
public class MailSender extends SmtpMailer {
	public MailSender() {
		super();
	}

	public MailSender(String host, String username, String password, boolean authRequired, boolean starttls, boolean ssl) {
		super(host, username, password, authRequired, starttls, ssl);
	}

	/**
	 * Final, so subclasses cannot change this forwarding; the result is whatever sendEmail
	 * returns.
	 */
	public final boolean sendMail(String to, String cc, String bcc, String subject, String body) {
		return sendEmail(to, cc, bcc, subject, body);
	}
}
