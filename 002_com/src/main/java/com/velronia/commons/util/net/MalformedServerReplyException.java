/*
 * Checked exception for a server reply that does not follow the expected protocol.
 */
package com.velronia.commons.util.net;

import java.io.IOException;

/**
 * A reply from a server that does not follow its protocol.
 */
public class MalformedServerReplyException extends IOException {
	public MalformedServerReplyException(String message) {
		super(message);
	}
}
