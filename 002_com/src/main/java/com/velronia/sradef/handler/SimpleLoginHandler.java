/*
 * Logs a user in either from a POSTed form or from a signed code. Failures are counted per remote
 * address in a static map shared by all requests, and LoginEventDispatcher may block an address
 * before any check. A code is Base64url of login|expiry|HMAC, keyed by the user's stored password
 * hash, so it needs no server-side record and is tied to the current password. On success the
 * session id is changed, the worker is logged in, and the browser is redirected to the page held
 * in ret.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.sradef.util.AuthenticationManager;
import com.velronia.sradef.util.LoginEventDispatcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Operation "login": the log-in form (Login.jsp, fields user and pwd), and the log-in by a code
 * (parameter ucode) that createCode made for a user. After ten minutes without a failure an address's
 * count of failed attempts starts again.
 */
public class SimpleLoginHandler extends BaseHandler {
	private static final long FAILURE_WINDOW = 10 * 60 * 1000L;
	/**
	 * Per address: the failure count and the time of the last failure. An entry older than
	 * FAILURE_WINDOW counts as zero and is restarted by the next failure.
	 */
	private static final Map<String, long[]> failures = new ConcurrentHashMap<String, long[]>();

	private static byte[] sign(String pwdHash, String payload) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(pwdHash.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A code that logs the user in without a password until the given time (-1: never expires). It stops
	 * working when the password changes.
	 */
	public static String createCode(String login, String pwdHash, long expiresAt) {
		if (login == null || pwdHash == null) {
			throw new VelroniaException("No such user");
		}
		try {
			// For example login "admin" with expiresAt -1 signs "admin|-1". A login that contains
			// "|" yields a code that checkCode rejects.
			String payload = login + "|" + expiresAt;
			String sig = Base64.getUrlEncoder().withoutPadding().encodeToString(sign(pwdHash, payload));
			return Base64.getUrlEncoder().withoutPadding().encodeToString((payload + "|" + sig).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new VelroniaException("Unable to create the code: " + e.getMessage(), e);
		}
	}

	/** @return the login the code stands for, or null if it is not valid (any more) */
	static String checkCode(String code) {
		try {
			String[] p = new String(Base64.getUrlDecoder().decode(code), StandardCharsets.UTF_8).split("\\|");
			// Exactly three parts: login, expiry, signature. Any decoding or parsing error ends in
			// the catch with null.
			if (p.length != 3) {
				return null;
			}
			long expiresAt = Long.parseLong(p[1]);
			if (expiresAt != -1 && expiresAt < System.currentTimeMillis()) {
				return null;
			}
			String pwdHash = SecurityManager.getInstance().getPassword(p[0]);
			// a directory user's stored password is a fixed marker, so a code signed with it proves nothing
			if (pwdHash == null || "AD_PWD".equals(SecurityManager.getInstance().getPassword(p[0], false))) {
				return null;
			}
			byte[] expected = sign(pwdHash, p[0] + "|" + p[1]);
			// MessageDigest.isEqual compares the whole arrays without stopping at the first
			// difference.
			return MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(p[2])) ? p[0] : null;
		} catch (Exception e) {
			return null;
		}
	}

	private int failedCount(String ip) {
		long[] f = failures.get(ip);
		// The window runs from the latest failure, not the first.
		if (f == null || System.currentTimeMillis() - f[1] > FAILURE_WINDOW) {
			return 0;
		}
		return (int) f[0];
	}

	private void showForm(String error) {
		if (error != null) {
			request.setAttribute("errorMessage", error);
		}
		String ret = request.getParameter("ret");
		// Without ret, the query of a request for another operation becomes the return target. A
		// user sent here by FrontController's access check is therefore redirected to that page
		// after logging in.
		if (ret == null && !"login".equals(request.getParameter("operation")) && request.getQueryString() != null) {
			ret = request.getQueryString();
		}
		request.setAttribute("ret", ret == null ? "" : ret);
		dispatchToJsp("Login.jsp");
	}

	private void loggedIn(String user, int level) {
		request.getSession(true);
		// getSession(true) comes first because changeSessionId needs an existing session. The new
		// id makes any id known before the log-in useless.
		request.changeSessionId();
		worker.login(user, level);
		request.getSession().setAttribute("loggedInUserName", user);
		String ret = request.getParameter("ret");
		try {
			// A ret that points at the login operation would come back here, so it falls back to
			// plain "app".
			response.sendRedirect(ret != null && ret.length() > 0 && !ret.contains("operation=login") ? "app?" + ret : "app");
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}

	@Override
	public boolean handle() {
		String code = request.getParameter("ucode");
		String user = request.getParameter("user");
		String pwd = request.getParameter("pwd");
		// A code works with any method. The form needs user, pwd and POST; otherwise it is shown
		// without an error.
		if (code == null && (user == null || pwd == null || !"POST".equals(request.getMethod()))) {
			showForm(null);
			return true;
		}
		String login = code != null ? checkCode(code) : user.trim().toLowerCase();
		user = login == null ? "" : login;
		String ip = request.getRemoteAddr();
		int failed = failedCount(ip);
		if (LoginEventDispatcher.getInstance().shouldBlockIp(request, user, failed)) {
			showForm("Too many failed log-in attempts from your address. Please try again later.");
			return true;
		}
		int level;
		if (code != null) {
			// A code skips the password but not the localhost restriction. Its level comes
			// straight from the store, never from the delegate.
			level = login != null && SecurityManager.getInstance().isAllowedFrom(user, request) ? SecurityManager.getInstance().getUserLevel(user) : 0;
		} else {
			level = AuthenticationManager.getInstance().authenticate(user, pwd, request);
		}
		if (level > 0) {
			failures.remove(ip);
		} else {
			final long now = System.currentTimeMillis();
			// compute updates atomically per address. For example, a failure 11 minutes after the
			// last one restarts the count at 1, while one after 5 minutes adds 1.
			failed = (int) failures.compute(ip, (k, f) -> f == null || now - f[1] > FAILURE_WINDOW ? new long[] { 1, now } : new long[] { f[0] + 1, now })[0];
		}
		// On success failed still holds the count from before this attempt.
		LoginEventDispatcher.getInstance().fireLoginAttempt(request, user, level > 0, failed);
		if (level > 0) {
			loggedIn(user, level);
		} else {
			showForm(code != null ? "This log-in link is not valid or has expired." : "The login ID or password is not correct.");
		}
		return true;
	}
}
