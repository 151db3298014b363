/*
 * Holds one TCP connection and its streams, together with the connect time and the remote host
 * name. connect opens the socket with the default port and timeout, records it and calls
 * connectAction, which binds the streams. disconnect closes both sockets and clears the fields,
 * even when a close fails.
 */
package com.velronia.commons.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Base of a client that talks to a server over one TCP connection. A subclass reads the server's
 * greeting in connectAction, and may swap socket for another one (e.g. a TLS socket), keeping the
 * original in plainSocket, then call connectAction of this class again to rebind the streams.
 */
public abstract class SocketClient {
	protected Socket socket;
	protected Socket plainSocket;
	protected InputStream inputStream;
	protected OutputStream outputStream;
	protected String remoteHost;
	protected long connectTime;

	private int defaultPort;
	private int defaultTimeout;

	public void setDefaultPort(int port) {
		this.defaultPort = port;
	}

	/**
	 * Connect and read timeout in milliseconds, 0 for none.
	 */
	public void setDefaultTimeout(int timeout) {
		this.defaultTimeout = timeout;
	}

	/**
	 * Opens a connection to the host. A port of 0 or less means the default port.
	 */
	public void connect(String host, int port) throws IOException {
		Socket s = new Socket();
		try {
			// The same timeout bounds the connect and every later read. A value of 0 waits
			// forever.
			s.connect(new InetSocketAddress(host, port > 0 ? port : defaultPort), defaultTimeout);
			s.setSoTimeout(defaultTimeout);
		} catch (IOException e) {
			// Closes the half-opened socket so a failed connect leaks nothing, and leaves the
			// earlier fields unchanged.
			s.close();
			throw e;
		}
		socket = s;
		// A fresh connection has no underlying plain socket until a subclass wraps this one.
		plainSocket = null;
		remoteHost = host;
		connectTime = System.currentTimeMillis();
		// Called after the fields are set, so a subclass override can use the socket and
		// remoteHost, for example to read the greeting.
		connectAction();
	}

	/**
	 * Binds the streams to the current socket.
	 */
	protected void connectAction() throws IOException {
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
	}

	public void disconnect() throws IOException {
		try {
			if (socket != null) {
				socket.close();
			}
			if (plainSocket != null) {
				plainSocket.close();
			}
		} finally {
			// Clearing the fields in finally leaves the client disconnected even when a close
			// throws.
			socket = null;
			plainSocket = null;
			inputStream = null;
			outputStream = null;
		}
	}

	public InetAddress getLocalAddress() {
		// Requires a connected client, since disconnect sets socket to null.
		return socket.getLocalAddress();
	}
}
