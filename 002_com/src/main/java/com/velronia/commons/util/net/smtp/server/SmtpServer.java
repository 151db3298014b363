/*
 * Runs an SMTP listener on subethasmtp's SMTPServer and connects it to an SmtpRequestHandler.
 * start builds three things: a Transaction for each message, an optional AUTH factory that asks
 * the handler, and an SMTPServer subclass that takes SMTPS sockets and STARTTLS upgrades from the
 * shared tls context. The tls context is loaded inside start before the server starts, so both
 * socket hooks see it. setAuthAllowed takes effect only if called before start, and stop acts only
 * on a running server.
 */
package com.velronia.commons.util.net.smtp.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.subethamail.smtp.AuthenticationHandler;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.MessageHandlerFactory;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.auth.UsernamePasswordValidator;
import org.subethamail.smtp.server.SMTPServer;

/**
 * The embedded SMTP listener, on the SMTP server of subethasmtp. Each session may authenticate
 * (AUTH PLAIN/LOGIN) and start TLS as the handler allows; the handler checks the sender at MAIL
 * FROM, and gets each received message as a temporary file. TLS uses the key store named by the
 * system properties javax.net.ssl.keyStore, javax.net.ssl.keyStorePassword and
 * javax.net.ssl.keyStoreType.
 */
public class SmtpServer {
	/**
	 * Fixed at construction: true makes every accepted socket TLS from the first byte and turns
	 * STARTTLS off.
	 */
	private final boolean implicitTls;
	private boolean authAllowed = true;
	private SMTPServer server;
	/**
	 * Loaded in start only when TLS is needed; null otherwise, which leaves STARTTLS disabled.
	 */
	private SSLContext tls;

	public SmtpServer() {
		this(false);
	}

	/**
	 * @param implicitTls true for SMTPS: every connection starts with TLS
	 */
	public SmtpServer(boolean implicitTls) {
		this.implicitTls = implicitTls;
	}

	/**
	 * false: AUTH is neither offered nor accepted.
	 */
	public void setAuthAllowed(boolean authAllowed) {
		this.authAllowed = authAllowed;
	}

	/**
	 * Starts listening in the background.
	 * @param bindIp The address to listen on, null for all
	 */
	public void start(int port, String bindIp, final SmtpRequestHandler handler) {
		// subethasmtp asks this factory for a fresh handler per mail transaction, so sender and
		// recipients never carry over between messages.
		MessageHandlerFactory sessions = new MessageHandlerFactory() {
			public MessageHandler create(MessageContext ctx) {
				return new Transaction(handler, ctx);
			}
		};
		// A null factory gives the server no AUTH support at all.
		EasyAuthenticationHandlerFactory auth = null;
		if (authAllowed) {
			auth = new EasyAuthenticationHandlerFactory(new UsernamePasswordValidator() {
				public void login(String user, String password) throws LoginFailedException {
					// A false answer from the handler becomes a failed login for the client.
					if (!handler.authenticate(user, password)) {
						throw new LoginFailedException("Authentication failed");
					}
				}
			});
		}
		server = new SMTPServer(sessions, auth) {
			@Override
			protected ServerSocket createServerSocket() throws IOException {
				// Without implicit TLS the library's plain server socket is used.
				if (!implicitTls) {
					return super.createServerSocket();
				}
				ServerSocket s = tls.getServerSocketFactory().createServerSocket();
				s.setReuseAddress(true);
				// Binds as the library would: on all addresses when no bind address is set, else
				// only on that one, with the configured backlog.
				s.bind(getBindAddress() == null ? new InetSocketAddress(getPort()) : new InetSocketAddress(getBindAddress(), getPort()), getBacklog());
				return s;
			}

			@Override
			public SSLSocket createSSLSocket(Socket socket) throws IOException {
				// Wraps the accepted plain socket for STARTTLS; true closes the underlying socket
				// together with the TLS one.
				SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
				// Server mode, so this side presents the certificate from the key store during the
				// handshake.
				s.setUseClientMode(false);
				return s;
			}
		};
		server.setPort(port);
		// The handler writes its own Received header
		server.setDisableReceivedHeaders(true);
		try {
			// The context must exist before server.start, because createServerSocket reads it for
			// SMTPS; STARTTLS also needs the handler's consent.
			if (implicitTls || handler.isStartTlsEnabled()) {
				tls = loadTlsContext();
			}
			// STARTTLS is offered only on a plain listener whose context loaded; with implicit TLS
			// the connection is already encrypted.
			server.setEnableTLS(!implicitTls && tls != null);
			if (bindIp != null) {
				server.setBindAddress(InetAddress.getByName(bindIp));
			}
			server.start();
			SmtpHandlerRegistry.getInstance().logInfo("SMTP server listening on port " + port + (implicitTls ? " (SSL)" : ""));
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			// Any failure, a missing key store included, is only logged; start returns normally,
			// so its callers cannot tell from it that the listener did not start.
			SmtpHandlerRegistry.getInstance().logError("Unable to start the SMTP server on port " + port + ". " + e.getMessage());
		}
	}

	/**
	 * Builds a server-side TLS context from the key store named in the javax.net.ssl system
	 * properties; the key store password also unlocks the keys.
	 */
	private static SSLContext loadTlsContext() throws IOException, GeneralSecurityException {
		char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
		KeyStore ks = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
		// An unset or unreadable key store path makes this open throw.
		InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore", ""));
		try {
			ks.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null trust managers and random source let the JDK pick its defaults.
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	public void stop() {
		// Does nothing before start or after a failed start.
		if (server != null && server.isRunning()) {
			server.stop();
		}
	}

	/**
	 * One mail transaction: MAIL FROM, RCPT TO and DATA.
	 */
	private static final class Transaction implements MessageHandler {
		private final SmtpRequestHandler handler;
		private final MessageContext ctx;
		private final List recipients = new ArrayList();
		private String from;
		/**
		 * The authenticated identity, or empty; set at MAIL FROM and handed on to acceptMessage.
		 */
		private String user;

		Transaction(SmtpRequestHandler handler, MessageContext ctx) {
			this.handler = handler;
			this.ctx = ctx;
		}

		public void from(String from) throws RejectException {
			AuthenticationHandler auth = ctx.getAuthenticationHandler();
			// The identity is read at MAIL FROM, so what counts is an AUTH completed earlier in
			// the session.
			this.user = auth == null || auth.getIdentity() == null ? "" : auth.getIdentity().toString();
			String refusal = handler.checkRelay(user, from);
			if (refusal != null) {
				SmtpHandlerRegistry.getInstance().logDebug("Refused sender " + from + " from " + ctx.getRemoteAddress() + ": " + refusal);
				// The 550 reply carries the handler's refusal text, and the sender is not stored.
				throw new RejectException(550, refusal);
			}
			this.from = from;
		}

		public void recipient(String recipient) throws RejectException {
			// Every recipient is accepted; the handler sees the list only once the message has
			// arrived.
			recipients.add(recipient);
		}

		public void data(InputStream data) throws RejectException, IOException {
			// The whole message is spooled to a temporary file before the handler sees it.
			File f = File.createTempFile("smtp", ".eml");
			boolean accepted = false;
			try {
				OutputStream out = new FileOutputStream(f);
				try {
					byte[] buf = new byte[8192];
					for (int n; (n = data.read(buf)) != -1;) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
				}
				// The path is passed as bytes in the platform default charset; on acceptance the
				// handler owns the file.
				String refusal = handler.acceptMessage(from, user, recipients, f.getAbsolutePath().getBytes());
				if (refusal != null) {
					// 554 rejects the message after DATA; the finally block below then deletes the
					// file.
					throw new RejectException(554, refusal);
				}
				// Set only after acceptance, so a refusal or a read or write failure deletes the
				// spooled file.
				accepted = true;
			} finally {
				if (!accepted) {
					f.delete();
				}
			}
			// Reached only for accepted messages.
			SmtpHandlerRegistry.getInstance().logDebug("Received a message from " + from + " for " + recipients);
		}

		public void done() {
		}
	}
}
