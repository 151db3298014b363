/*
 * A shared singleton that writes an info-level line to the log each time an application instance
 * starts.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * Records the start of an application instance, with its instance number, in the log.
 */
public final class InstanceTracker {
	private static final InstanceTracker instance = new InstanceTracker();

	private InstanceTracker() {
	}

	public static InstanceTracker getInstance() {
		return instance;
	}

	public void record(String application, int instanceNumber) {
		// Level 20000 is info. The result reads, for example, "Started Server instance #2".
		LoggingFW.log(20000, this, "Started " + application + " instance #" + instanceNumber);
	}
}
