/*
 * One JVM-wide instance shared by the threads of an update job. Every method is synchronized on
 * it, so reads and writes of the three fields are seen consistently. resetCounters should run
 * before each new job; otherwise the errors and finished flag of the previous job remain.
 */
package com.velronia.commons.ant.task;

/**
 * State of the current update job: its errors and whether it finished.
 */
public final class DownloadProgressManager {
	private static final DownloadProgressManager instance = new DownloadProgressManager();

	/**
	 * Counts errors since the last reset; starts at 0.
	 */
	private int errorCount;
	private String lastErrorMessage;
	private boolean jobFinished;

	private DownloadProgressManager() {
	}

	public static DownloadProgressManager getInstance() {
		return instance;
	}

	public synchronized void resetCounters() {
		errorCount = 0;
		lastErrorMessage = null;
		jobFinished = false;
	}

	public synchronized void incrementErrorCount() {
		errorCount++;
	}

	public synchronized void setLastErrorMessage(String message) {
		lastErrorMessage = message;
	}

	/**
	 * Only resetCounters clears this flag again.
	 */
	public synchronized void markTheJobFinished() {
		jobFinished = true;
	}

	public synchronized boolean isJobFinished() {
		return jobFinished;
	}
}
