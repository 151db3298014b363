/*
 * Hands a web login check to the SecurityManager singleton and returns its result unchanged; the
 * request is passed through.
 */
package com.velronia.sradef.auth;

import com.velronia.sradef.config.SecurityManager;

import javax.servlet.http.HttpServletRequest;

/**
 * The application's check of a web log-in: the user store's, which hands directory users to the
 * security delegate.
 */
public class SmtAuthenticator {
	public int authenticate(String login, String password, HttpServletRequest request) {
		return SecurityManager.getInstance().checkUser(login, password, request);
	}
}
