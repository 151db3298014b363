/*
 * Passes the embedded SMTP server's log lines to every registered session listener through one
 * shared instance. Listeners are kept in registration order, each only once. Each of the three log
 * methods calls the matching method on all of them, and errors go to logMessage.
 */
package com.velronia.commons.util.net.smtp.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners that the embedded SMTP servers report to.
 */
public final class SmtpHandlerRegistry {
	private static final SmtpHandlerRegistry instance = new SmtpHandlerRegistry();

	/**
	 * Copy-on-write, so register may run on another thread while a log loop reads the list without
	 * locking.
	 */
	private final List listeners = new CopyOnWriteArrayList();

	private SmtpHandlerRegistry() {
	}

	public static SmtpHandlerRegistry getInstance() {
		return instance;
	}

	public void register(SmtpSessionListener listener) {
		// Registering the same listener twice, as judged by equals, is ignored, so no listener
		// ever gets a line twice.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	void logInfo(String message) {
		for (int i = 0; i < listeners.size(); i++) {
			((SmtpSessionListener) listeners.get(i)).logInfo(message);
		}
	}

	void logError(String message) {
		for (int i = 0; i < listeners.size(); i++) {
			((SmtpSessionListener) listeners.get(i)).logMessage(message);
		}
	}

	void logDebug(String message) {
		for (int i = 0; i < listeners.size(); i++) {
			((SmtpSessionListener) listeners.get(i)).logDebug(message);
		}
	}
}
