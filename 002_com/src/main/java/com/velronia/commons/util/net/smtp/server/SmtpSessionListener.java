/*
 * Callback for the embedded SMTP server's log lines, one method per level; errors arrive through
 * logMessage.
 */
package com.velronia.commons.util.net.smtp.server;

/**
 * Receives the log lines of the embedded SMTP server.
 */
public interface SmtpSessionListener {
	void logInfo(String message);

	/**
	 * An error.
	 */
	void logMessage(String message);

	void logDebug(String message);
}
