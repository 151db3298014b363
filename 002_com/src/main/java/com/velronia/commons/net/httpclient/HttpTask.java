/*
 * Holds a URL, size limit and ConnectionFactory, and on execute asks the factory for a connection,
 * which it hands to setConnection.
 */
package com.velronia.commons.net.httpclient;

import com.velronia.commons.net.httpclient.protocol.ConnectionFactory;

import java.io.IOException;

final class HttpTask extends HttpTaskBase {
	private final ConnectionFactory responseHandler;
	private final String url;
	private final int limit;
	private HttpConnection httpConnection;

	HttpTask(HttpConnection conn, HttpConnection handler, ConnectionFactory respHandler, String uri, int maxSize) {
		super(conn);
		this.httpConnection = handler;
		this.responseHandler = respHandler;
		this.url = uri;
		this.limit = maxSize;
	}

	@Override
	public final void execute() throws IOException {
		// When the second HttpConnection has a local address, that address is passed with 0 as the
		// final argument; otherwise the two-argument call is used.
		if (this.httpConnection.localAddress != null) {
			this.setConnection(this.responseHandler.createConnection(this.url, this.limit, this.httpConnection.localAddress, 0));
		} else {
			this.setConnection(this.responseHandler.createConnection(this.url, this.limit));
		}
	}
}
