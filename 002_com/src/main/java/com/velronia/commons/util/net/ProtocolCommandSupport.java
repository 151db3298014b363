/*
 * Writes each sent command and received reply as a debug line under the owning client's logger.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * Reports the commands a client sends and the replies it gets. The program registers no
 * listener, so the client's debug log is the only place they go.
 */
public final class ProtocolCommandSupport {
	private final Object source;

	public ProtocolCommandSupport(Object source) {
		// The owning client, which sets the logger name in LoggingFW.
		this.source = source;
	}

	public int getListenerCount() {
		// Always 0, since nothing here can hold a listener.
		return 0;
	}

	public void fireCommandSent(String command, String line) {
		LoggingFW.log(10000, source, "Sent " + command + ": " + line);
	}

	public void fireReplyReceived(int code, String text) {
		LoggingFW.log(10000, source, "Reply " + code + ": " + text);
	}
}
