/*
 * SimpleLoginHandler asks shouldBlockIp before checking the password, then reports every outcome
 * with the failure count.
 */
package com.velronia.sradef.login;

import javax.servlet.http.HttpServletRequest;

/**
 * Told of each log-in attempt.
 */
public interface LoginListener {
	/** Asked before the password is checked: true blocks the attempt. */
	boolean shouldBlockIp(HttpServletRequest request, String userName, int failedCount);

	void onLoginAttempt(HttpServletRequest request, String userName, boolean isSuccessful, int failedCount);
}
