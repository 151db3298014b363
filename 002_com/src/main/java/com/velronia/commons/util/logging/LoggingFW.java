/*
 * Routes every log call to a log4j logger chosen from the source. The level number is passed to
 * Priority.toPriority. While the root logger has no appender, messages go to standard error
 * instead, and no runtime error from logging reaches the caller.
 */
package com.velronia.commons.util.logging;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Logging front end over log4j. The level is a log4j priority (10000 debug, 20000 info, 30000 warn, 40000 error);
 * the source is the calling object (its class names the logger) or a category name. Before logging is set up,
 * messages go to the console.
 */
public final class LoggingFW {
	private LoggingFW() {
	}

	/**
	 * A null source means the root logger. A String names the category, a Class names itself, and
	 * any other object is logged under its class.
	 */
	private static Logger getLogger(Object source) {
		if (source == null) {
			return Logger.getRootLogger();
		}
		if (source instanceof String) {
			return Logger.getLogger((String) source);
		}
		if (source instanceof Class) {
			return Logger.getLogger((Class<?>) source);
		}
		return Logger.getLogger(source.getClass());
	}

	public static void log(int level, Object source, String message) {
		log(level, source, message, null);
	}

	public static void log(int level, Object source, String message, Throwable t) {
		try {
			Logger logger = getLogger(source);
			// Checks the root logger's appenders on every call, so output switches from the
			// console to log4j as soon as an appender is added.
			if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
				// logging is not set up (BootLoader sets it up): write to the console
				System.err.println(Priority.toPriority(level) + " [" + logger.getName() + "] " + message);
				if (t != null) {
					t.printStackTrace();
				}
				return;
			}
			logger.log(Priority.toPriority(level), message, t);
		} catch (RuntimeException ignore) {
			// logging never breaks the caller
		}
	}

	/**
	 * Uses the same logger choice as log(), so callers can skip building costly debug messages.
	 */
	public static boolean isDebugEnabled(Object source) {
		return getLogger(source).isDebugEnabled();
	}
}
