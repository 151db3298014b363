/*
 * A JavaMail Authenticator that returns the username and password given at construction whenever
 * the session asks for credentials.
 */
package com.velronia.commons.net.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

final class SmtpAuthenticator extends Authenticator {
    private String username;
    private String password;

    public SmtpAuthenticator(String username, String password) {
	this.username = username;
	this.password = password;
    }

    /**
     * Builds a new PasswordAuthentication on each call.
     */
    public final PasswordAuthentication getPasswordAuthentication() {
	return new PasswordAuthentication(this.username, this.password);
    }
}
