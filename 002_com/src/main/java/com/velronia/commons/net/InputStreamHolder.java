/*
 * The field is package-private, so code in this package may set it directly; until it is set,
 * getInputStream returns null.
 */
package com.velronia.commons.net;

import java.io.InputStream;

/**
 * Holds the response stream of a connection.
 */
final class InputStreamHolder {
	InputStream inputStream;

	InputStreamHolder(HttpConnector connector) {
	}

	InputStream getInputStream() {
		return inputStream;
	}
}
