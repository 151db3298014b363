/*
 * Signals that the SMTP server closed the connection or announced its closing with reply 421.
 */
package com.velronia.commons.util.net.smtp;

import java.io.IOException;

/**
 * The server closed the connection, or announced that it will (reply 421).
 */
public class SMTPConnectionClosedException extends IOException {
	public SMTPConnectionClosedException(String message) {
		super(message);
	}
}
