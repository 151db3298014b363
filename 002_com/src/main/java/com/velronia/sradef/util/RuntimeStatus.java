/*
 * One shared instance reports when the JVM started and stops it on request from a background
 * thread.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.lang.management.ManagementFactory;

/**
 * Start time of the server, and its shutdown on request.
 */
public final class RuntimeStatus {
	private static final RuntimeStatus instance = new RuntimeStatus();

	private RuntimeStatus() {
	}

	public static RuntimeStatus getInstance() {
		return instance;
	}

	/**
	 * @return the time, in milliseconds, at which the server process started
	 */
	public long getStartTime() {
		// Milliseconds since the epoch, as the JVM's runtime bean records it.
		return ManagementFactory.getRuntimeMXBean().getStartTime();
	}

	/**
	 * Stops the server a second later, so the reply to the caller goes out first. The JVM's
	 * shutdown hook runs the application's shutdown class.
	 */
	public void shutdown(String remoteAddr) {
		LoggingFW.log(30000, this, "Shutdown requested from " + remoteAddr);
		// shutdown returns at once; the thread waits and then calls System.exit(0), which ends
		// with status 0 and runs the shutdown hooks.
		new Thread("ServerShutdown") {
			@Override
			public void run() {
				CommonUtils.sleep(1000);
				System.exit(0);
			}
		}.start();
	}
}
