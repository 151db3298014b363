/*
 * Accepts file names that start with the given prefix; SessionCleanupListener passes a session id
 * to select that session's files.
 */
package com.velronia.wefmanager.util;

import java.io.File;
import java.io.FilenameFilter;

final class SessionFileFilter implements FilenameFilter {
	private final String prefixItem; 
	SessionFileFilter (SessionCleanupListener owner, String prefixItem) {
		this.prefixItem = prefixItem;  
	}
	@Override
	public final boolean accept(File dir, String name) {
		if (name != null && name.startsWith(prefixItem)) {
			return true; 
		}
		return false;
	}
}
