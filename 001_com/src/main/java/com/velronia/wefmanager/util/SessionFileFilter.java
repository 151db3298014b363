/*
 * Accepts file names starting with the session ID given at construction; the listener argument is
 * not stored.
 */
package com.velronia.wefmanager.util;

import java.io.File;
import java.io.FilenameFilter;

final class SessionFileFilter implements FilenameFilter {
	private final String prefix;

	SessionFileFilter(SessionCleanupListener listener, String s) {
		prefix = s;
	}
	@Override
	public final boolean accept(File file, String s) {
		if (s != null && s.startsWith(prefix)) {
			return true;
		}
		return false;
	}
}
