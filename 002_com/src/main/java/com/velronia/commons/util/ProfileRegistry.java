/*
 * A shared singleton list of profile listeners. Each listener is held once, under the object's
 * lock.
 */
package com.velronia.commons.util;

import com.velronia.commons.profile.ProfileListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the parts of the server that take part in the user profile life cycle.
 */
public final class ProfileRegistry {
	private static final ProfileRegistry instance = new ProfileRegistry();

	private final List listeners = new ArrayList();

	private ProfileRegistry() {
	}

	public static ProfileRegistry getInstance() {
		return instance;
	}

	public synchronized void register(ProfileListener listener) {
		// Checks with equals(), so registering the same listener again changes nothing.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
}
