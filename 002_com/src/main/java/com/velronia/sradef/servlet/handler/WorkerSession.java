/*
 * Read-only view of the name and session number; Worker implements it.
 */
package com.velronia.sradef.servlet.handler;

/**
 * The session worker as the file operations see it.
 */
public interface WorkerSession {
	String getUserName();

	/** 0 when nobody is logged in (or the session expired). */
	int getSessionId();
}
