/*
 * Holds user-agent fragments registered at run time and tells whether a User-Agent header contains
 * any of them. FrontController uses it to exempt those clients from its cross-site POST check. The
 * list is copy-on-write, so lookups need no lock while agents are added.
 */
package com.velronia.sradef.filter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user agents of the program's own clients (the desktop client and the applet), which post without a
 * browser's page and so are exempt from the browser-only checks.
 */
public final class UserAgentFilter {
	private static final UserAgentFilter instance = new UserAgentFilter();

	private final List<String> agents = new CopyOnWriteArrayList<String>();

	private UserAgentFilter() {
	}

	public static UserAgentFilter getInstance() {
		return instance;
	}

	public void addUserAgent(String agent) {
		agents.add(agent);
	}

	public boolean isKnownClient(String userAgent) {
		if (userAgent == null) {
			return false;
		}
		for (String a : agents) {
			if (userAgent.contains(a)) {
				return true;
			}
		}
		return false;
	}
}
