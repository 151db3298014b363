/*
 * Accepts a file name when it matches at least one wildcard pattern, tested in order with
 * AntUtils.matchesWildcard. The folder argument is never looked at.
 */
package com.velronia.commons.util;

import com.velronia.commons.ant.AntUtils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that match one of its wildcard patterns ('*', '?').
 */
public final class FileNameMatcher implements FilenameFilter {
	private final String[] patterns;
	private final boolean caseSensitive;

	FileNameMatcher(String[] patterns, boolean caseSensitive) {
		this.patterns = patterns;
		this.caseSensitive = caseSensitive;
	}

	public boolean accept(File dir, String name) {
		// The loop stops at the first pattern that matches. An empty pattern array rejects every
		// name.
		for (int i = 0; i < patterns.length; i++) {
			if (AntUtils.matchesWildcard(name, patterns[i], caseSensitive)) {
				return true;
			}
		}
		return false;
	}
}
