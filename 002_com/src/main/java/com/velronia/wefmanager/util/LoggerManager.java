/*
 * Maps a bit mask onto log4j logger levels, one category per bit, starting at the lowest bit.
 */
package com.velronia.wefmanager.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Turns the optional log categories on and off. Bit n of the mask ("enabledLoggers") enables 
 * the n-th category of CATEGORIES; a cleared bit silences it.
 */
public final class LoggerManager {

	static final String[] CATEGORIES = {"WEB_SERVICE_LOG", "IN_BOUND_SMTP", "SMART_HOST", "SMTP_TRANSPORT",
		"SMTP_OUTBOUND_CONVERSATION", "SMTP_SUCCESS_AUDIT_TRAIL", "SMTP_FAILURE_AUDIT_TRAIL", "Trigger.trigMgr"};

	private static LoggerManager instance = null;

	private LoggerManager() {}

	public static LoggerManager getInstance() {
		if (instance == null) {
			instance = new LoggerManager();
		}
		return instance;
	}

	public void applyLoggingMask(int mask) {
		// Example: mask 5 (binary 101) leaves WEB_SERVICE_LOG and SMART_HOST on and sets the six
		// others to OFF; bits from 8 up are ignored.
		for (int i = 0; i < CATEGORIES.length; i++) {
			// An enabled category inherits the level of the root logger
			Logger.getLogger(CATEGORIES[i]).setLevel((mask & (1 << i)) != 0 ? null : Level.OFF);
		}
	}
}
