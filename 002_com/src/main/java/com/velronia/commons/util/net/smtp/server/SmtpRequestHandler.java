package com.velronia.commons.util.net.smtp.server;

import java.util.List;

/**
 * Decides what the embedded SMTP server accepts, and takes the messages it receives.
 */
public interface SmtpRequestHandler {
	/**
	 * Checks the user name and password of an AUTH command.
	 */
	boolean authenticate(String user, String password);

	/**
	 * Called for MAIL FROM. Returns null if the sender may send through this server, else the text
	 * of the refusal.
	 * @param authenticatedUser The user of the session, blank if it did not authenticate
	 */
	String checkRelay(String authenticatedUser, String mailFrom);

	/**
	 * Takes a received message. The handler owns the file from then on.
	 * @param authenticatedUser The user of the session, blank if it did not authenticate
	 * @param recipients The envelope recipients, without angle brackets
	 * @param path The bytes of the path of the file that holds the message
	 * @return null if the message is accepted, else the text of the refusal
	 */
	String acceptMessage(String from, String authenticatedUser, List recipients, byte[] path);

	/**
	 * Whether STARTTLS is offered.
	 */
	boolean isStartTlsEnabled();
}
