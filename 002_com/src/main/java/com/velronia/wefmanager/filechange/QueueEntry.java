/*
 * Mutable record whose fields the package reads and writes directly.
 */
package com.velronia.wefmanager.filechange;

/**
 * The retry state of one queued message file.
 */
final class QueueEntry {
	int failureCount;
	String fileName;
	long lastAttemptTime;
}
