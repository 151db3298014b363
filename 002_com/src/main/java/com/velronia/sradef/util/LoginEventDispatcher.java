/*
 * One shared instance fans log-in events out to the listeners, in the order they were added.
 */
package com.velronia.sradef.util;

import com.velronia.sradef.login.LoginListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * Hands log-in events to the registered listeners.
 */
public final class LoginEventDispatcher {
	private static final LoginEventDispatcher instance = new LoginEventDispatcher();

	/**
	 * Copy-on-write: adding a listener during a loop does not disturb that loop.
	 */
	private final List<LoginListener> listeners = new CopyOnWriteArrayList<LoginListener>();

	private LoginEventDispatcher() {
	}

	public static LoginEventDispatcher getInstance() {
		return instance;
	}

	public void addListener(LoginListener listener) {
		listeners.add(listener);
	}

	public boolean shouldBlockIp(HttpServletRequest request, String userName, int failedCount) {
		boolean block = false;
		for (LoginListener l : listeners) {
			// |= does not short-circuit: every listener is asked even after one votes to block;
			// with no listeners the answer is false.
			block |= l.shouldBlockIp(request, userName, failedCount);
		}
		return block;
	}

	public void fireLoginAttempt(HttpServletRequest request, String userName, boolean isSuccessful, int failedCount) {
		for (LoginListener l : listeners) {
			// An exception from a listener stops the loop and reaches the caller.
			l.onLoginAttempt(request, userName, isSuccessful, failedCount);
		}
	}
}
