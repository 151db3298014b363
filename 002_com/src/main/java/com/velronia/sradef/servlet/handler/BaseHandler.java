/*
 * Gives page handlers their per-request plumbing: the setters fill in the request, response,
 * worker and level, and subclasses override handle(). Output leaves through the one response in
 * three ways: a forward to a JSP, a byte body written directly, or an HTTP error status. Failures
 * are logged and swallowed, so only serveFile reports them, through its result. The static value
 * check and the mailer factory need no request.
 */
package com.velronia.sradef.servlet.handler;

import com.velronia.commons.net.mail.MailSender;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.session.Worker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The base of every page handler. The front controller makes a new handler for each request, sets the
 * request, the response and the session's worker, and calls handle().
 */
public class BaseHandler {
	/**
	 * Null until the setters run; every output method dereferences request or response, so the
	 * setters must come before any of them.
	 */
	protected HttpServletRequest request;
	protected HttpServletResponse response;
	protected Worker worker;
	private int authorizationLevel;

	public BaseHandler() {
	}

	/**
	 * Does the page's work. Returns false when nothing more is to be rendered.
	 */
	public boolean handle() {
		return true;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	public void setWorker(Worker worker) {
		this.worker = worker;
	}

	public int getAuthorizationLevel() {
		return authorizationLevel;
	}

	public void setAuthorizationLevel(int authorizationLevel) {
		this.authorizationLevel = authorizationLevel;
	}

	/** Takes over the request, response, worker and level of another handler. */
	public void inheritFrom(BaseHandler other) {
		// Copies references: both handlers then write to one response and share one worker.
		this.request = other.request;
		this.response = other.response;
		this.worker = other.worker;
		this.authorizationLevel = other.authorizationLevel;
	}

	/** Shows the page /jspName of the web root. */
	public void dispatchToJsp(String jspName) {
		try {
			// The leading slash resolves the page against the web application root, not the
			// request path.
			request.getRequestDispatcher("/" + jspName).forward(request, response);
		} catch (ServletException e) {
			LoggingFW.log(40000, this, "Unable to show " + jspName + ": " + e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to show " + jspName + ": " + e.getMessage(), e);
		}
	}

	/** Shows a message page; the message may hold HTML. */
	public void displayError(String title, String htmlMessage) {
		request.setAttribute("errorTitle", title);
		request.setAttribute("errorMsg", htmlMessage);
		dispatchToJsp("GenericError.jsp");
	}

	protected void displayInternalServerError() {
		// After commit the status is fixed and a forward fails, so in that case nothing is done.
		if (!response.isCommitted()) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			displayError("Error", "<h1>Internal server error</h1>The request could not be completed.");
		}
	}

	private void write(String contentType, String body, String encoding) {
		try {
			response.setContentType(contentType + "; charset=" + encoding);
			// Content-Length is the encoded byte count, not the character count: "é" is one char
			// but two bytes in UTF-8. An unknown encoding throws UnsupportedEncodingException, an
			// IOException, which is logged and leaves the body unwritten.
			byte[] b = body.getBytes(encoding);
			response.setContentLength(b.length);
			OutputStream out = response.getOutputStream();
			out.write(b);
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(30000, this, "Unable to send the answer: " + e.getMessage());
		}
	}

	public void displayText(String text) {
		// Null text becomes an empty body; displayXML passes its text on unchanged.
		write("text/plain", text == null ? "" : text, "UTF-8");
	}

	public void displayXML(String xml, String encoding) {
		write("text/xml", xml, encoding);
	}

	protected void send404() {
		sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	protected void send401() {
		sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}

	private void sendError(int status) {
		try {
			response.sendError(status);
		} catch (IOException e) {
			LoggingFW.log(30000, this, "Unable to send status " + status + ": " + e.getMessage());
		}
	}

	public boolean serveFile(File file, boolean asAttachment) {
		return serveFile(file, asAttachment, null, 0);
	}

	public boolean serveFile(File file, boolean asAttachment, String downloadName) {
		return serveFile(file, asAttachment, downloadName, 0);
	}

	/**
	 * Sends the file, from the given offset on (a resumed download), as an attachment or inline (a preview).
	 *
	 * @return true when the whole file was sent
	 */
	public boolean serveFile(File file, boolean asAttachment, String downloadName, long startOffset) {
		// The download name, when given and non-empty, decides both the MIME type looked up from
		// its extension and the names in the header.
		String name = downloadName == null || downloadName.length() == 0 ? file.getName() : downloadName;
		try {
			String type = request.getServletContext().getMimeType(name);
			response.setContentType(type == null ? "application/octet-stream" : type);
			// URLEncoder turns a space into "+", which filename* would read literally, hence the
			// swap: "Q1 report.pdf" gives filename*=UTF-8''Q1%20report.pdf. The plain filename
			// keeps printable ASCII only, with other characters and quotes becoming "_".
			String encoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
			response.setHeader("Content-Disposition", (asAttachment ? "attachment" : "inline") + "; filename=\""
					+ name.replaceAll("[^\\x20-\\x7e]|\"", "_") + "\"; filename*=UTF-8''" + encoded);
			// Clamped to the file: with a 1000-byte file, 1500 gives offset 1000 and
			// Content-Length 0, and -5 gives offset 0.
			long offset = Math.max(0, Math.min(startOffset, file.length()));
			response.setHeader("Content-Length", String.valueOf(file.length() - offset));
			InputStream in = new FileInputStream(file);
			try {
				long skipped = 0;
				// skip() may skip fewer bytes than asked, so it loops; a zero or negative return
				// means no progress, and the loop stops instead of spinning.
				while (skipped < offset) {
					long n = in.skip(offset - skipped);
					if (n <= 0) {
						break;
					}
					skipped += n;
				}
				OutputStream out = response.getOutputStream();
				byte[] buffer = new byte[65536];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				out.flush();
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			// A failed open, skip, read or write all end here; a stream that was opened has
			// already been closed by the finally block.
			LoggingFW.log(30000, this, "Transfer of " + file + " ended early: " + e.getMessage());
			return false;
		}
	}

	/** This server's address as the browser sees it, e.g. http://host:6060/ */
	public String getCodeBase() {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/";
	}

	public String getPageUrlHost() {
		return getCodeBase();
	}

	/**
	 * @return false when the value holds characters that are not acceptable: control characters, and markup
	 *         unless it is allowed
	 */
	public static boolean isParameterValueKosher(String paramName, String value, boolean allowMarkup) {
		if (value == null) {
			return true;
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Tab, CR and LF are the only control characters allowed, so a value holding a NUL
			// fails, and "x<y" fails unless allowMarkup is true. Only the parameter name is
			// logged, not the value.
			if ((c < 0x20 && c != '\r' && c != '\n' && c != '\t') || (!allowMarkup && (c == '<' || c == '>'))) {
				LoggingFW.log(30000, "BaseHandler", "Unacceptable characters in " + paramName);
				return false;
			}
		}
		return true;
	}

	/** A mailer set up from the SMTP settings, sending as the administrator. */
	public static MailSender getMailer() {
		AppConfig c = AppConfig.getInstance();
		String host = c.getStringValue("smtpServer").trim();
		int port = c.getIntValue("smtpPort", 25);
		String user = c.getStringValue("smtpUser");
		// Matched by substring after upper-casing: "StartTLS" turns on only the TLS flag, while
		// "SSL/TLS" turns on both.
		String security = c.getStringValue("smtpSecurity", "None").toUpperCase();
		// The authentication flag is true exactly when smtpUser is non-empty.
		MailSender mailer = new MailSender(host + ":" + port, user, c.getStringValue("smtpPassword"), user.length() > 0,
				security.contains("TLS"), security.contains("SSL"));
		mailer.setFromAddress(c.getStringValue("adminEmail"));
		return mailer;
	}

	public static MailSender getMailer(String fromName) {
		MailSender mailer = getMailer();
		mailer.setFromName(fromName);
		return mailer;
	}
}
