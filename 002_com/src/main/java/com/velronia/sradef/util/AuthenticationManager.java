/*
 * One shared instance forwards every check to the current authenticator, which setAuthenticator
 * can swap for all later calls.
 */
package com.velronia.sradef.util;

import com.velronia.sradef.auth.SmtAuthenticator;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks the log-ins of the web pages through the authenticator the application sets (by default the
 * user store's check).
 */
public final class AuthenticationManager {
	private static final AuthenticationManager instance = new AuthenticationManager();

	private SmtAuthenticator authenticator = new SmtAuthenticator();

	private AuthenticationManager() {
	}

	public static AuthenticationManager getInstance() {
		return instance;
	}

	public void setAuthenticator(SmtAuthenticator authenticator) {
		this.authenticator = authenticator;
	}

	/** @return the user's level, 0 if the log-in is refused */
	public int authenticate(String login, String password, HttpServletRequest request) {
		// Login, password and request are passed through unchanged, and the authenticator's level
		// is returned as it comes.
		return authenticator.authenticate(login, password, request);
	}
}
