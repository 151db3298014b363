/*
 * Every /app request passes through these steps in order: character encoding, an optional HTTPS
 * redirect, a Worker kept in the session, the cross-site POST check, then dispatch by the
 * operation parameter. dispatch looks the operation up in PageTypeRegistry and substitutes the
 * fileNotFound, login or unauthorized page where needed. It builds a new handler object for every
 * request, so the session's Worker is what carries the user's level between requests. Session
 * events go to every listener in SessionListenerRegistry.
 */
package com.velronia.sradef.servlet;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.BootLoader;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.filter.UserAgentFilter;
import com.velronia.sradef.pages.PageType;
import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.sradef.servlet.handlers.PageTypeRegistry;
import com.velronia.sradef.servlet.session.Worker;
import com.velronia.sradef.util.SessionListenerRegistry;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * The front controller at /app: /app?operation=name&... runs the handler that the page table gives for the
 * operation, after the access check (the page's level: 0 anyone, 1 user, 2 administrator; somebody not
 * logged in gets the log-in page). Also hands the sessions' events to the registered session listeners.
 */
public class FrontController extends HttpServlet implements HttpSessionListener {
	private static final long serialVersionUID = 1L;

	/** The operation of a request without one. */
	public static final String DEFAULT_OPERATION = "frontPage";

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Must run before the first getParameter call, since the body's encoding is fixed once
		// parameters are read.
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding("UTF-8");
		}
		// "Always use HTTPS": plain HTTP goes to the HTTPS port the server started with (BootLoader)
		if (!request.isSecure() && BootLoader.httpsPort > 0 && AppConfig.getInstance().getBooleanValue("forceHTTPS")) {
			String query = request.getQueryString();
			response.sendRedirect("https://" + request.getServerName() + ":" + BootLoader.httpsPort + request.getRequestURI() + (query == null ? "" : "?" + query));
			return;
		}
		HttpSession session = request.getSession(true);
		Worker worker = (Worker) session.getAttribute("Worker");
		if (worker == null) {
			worker = new Worker();
			session.setAttribute("Worker", worker);
		}
		if (isCrossSitePost(request)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		String operation = request.getParameter("operation");
		if (operation == null || operation.trim().length() == 0) {
			operation = DEFAULT_OPERATION;
		}
		worker.setOperationName(operation);
		dispatch(operation, request, response, worker);
	}

	/**
	 * With CSRF prevention on, a browser's POST must come from one of this server's own pages.
	 */
	private static boolean isCrossSitePost(HttpServletRequest request) {
		// Only POSTs are checked, only when the system property is exactly "true", and never for
		// the clients known to UserAgentFilter.
		if (!"POST".equals(request.getMethod()) || !"true".equals(System.getProperty("enable.CSRF.prevention"))
				|| UserAgentFilter.getInstance().isKnownClient(request.getHeader("User-Agent"))) {
			return false;
		}
		String source = request.getHeader("Origin");
		// An Origin of "null" counts as absent, and Referer is used instead. With neither header
		// the check returns false.
		if (source == null || source.equals("null")) {
			source = request.getHeader("Referer");
		}
		if (source == null) {
			return false;
		}
		try {
			URI uri = new URI(source);
			String host = request.getHeader("Host");
			String sourceHost = uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
			return host != null && !host.equalsIgnoreCase(sourceHost) && !host.equalsIgnoreCase(uri.getHost());
		} catch (Exception e) {
			// A source that is not a valid URI counts as cross-site.
			return true;
		}
	}

	/**
	 * Runs the handler of the operation on this request.
	 */
	public static void dispatch(String operation, HttpServletRequest request, HttpServletResponse response, Worker worker) {
		PageTypeRegistry registry = PageTypeRegistry.getInstance();
		PageType page = registry.get(operation);
		if (page == null) {
			LoggingFW.log(20000, "FrontController", "Unknown operation: " + operation);
			page = registry.get("fileNotFound");
			if (page == null) {
				sendError(response, HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		}
		if (worker.getUserLevel() < page.getPriority()) {
			// Level 0 or below gets the login page, and a logged-in user without enough level gets
			// the unauthorized page. The substitute's own priority is not checked again.
			page = registry.get(worker.getUserLevel() <= 0 ? "login" : "unauthorized");
			if (page == null) {
				sendError(response, HttpServletResponse.SC_FORBIDDEN);
				return;
			}
		}
		BaseHandler handler;
		try {
			// The class must extend BaseHandler and have a public no-argument constructor; any
			// failure gives a 500.
			handler = (BaseHandler) Class.forName(page.getHandlerClass()).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			LoggingFW.log(40000, "FrontController", "Unable to create the handler of " + operation + ": " + e, e);
			sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		handler.setRequest(request);
		handler.setResponse(response);
		handler.setWorker(worker);
		// Read once here. A handler that logs in changes the worker, not this value.
		handler.setAuthorizationLevel(worker.getUserLevel());
		try {
			handler.handle();
		} catch (RuntimeException e) {
			LoggingFW.log(40000, handler, "Error in operation " + operation + ": " + e, e);
			if (!response.isCommitted()) {
				sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	private static void sendError(HttpServletResponse response, int status) {
		try {
			response.sendError(status);
		} catch (IOException e) {
			LoggingFW.log(30000, "FrontController", e.getMessage());
		}
	}

	public void sessionCreated(HttpSessionEvent event) {
		// Each registered object is cast to HttpSessionListener, so an object of another type
		// throws ClassCastException here.
		for (Object l : SessionListenerRegistry.getInstance().getListeners()) {
			((HttpSessionListener) l).sessionCreated(event);
		}
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		for (Object l : SessionListenerRegistry.getInstance().getListeners()) {
			((HttpSessionListener) l).sessionDestroyed(event);
		}
	}
}
