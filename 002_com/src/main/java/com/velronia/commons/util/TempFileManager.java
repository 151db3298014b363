/*
 * A shared singleton that creates empty temporary files in the JVM temp folder, optionally
 * removing them when the JVM exits. Failures are reported as VelroniaException.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.IOException;

/**
 * Creates the server's temporary files in the JVM's temporary folder.
 */
public final class TempFileManager {
	private static final TempFileManager instance = new TempFileManager();

	private TempFileManager() {
	}

	public static TempFileManager getInstance() {
		return instance;
	}

	/**
	 * Creates a new empty temporary file.
	 * @param prefix start of the name; null gives "tmp"
	 * @param deleteOnExit whether the file goes when the JVM ends
	 * @param suffix end of the name; null gives ".tmp"
	 */
	public File createTempFile(String prefix, boolean deleteOnExit, String suffix) {
		try {
			// File.createTempFile rejects prefixes shorter than three characters, so short ones
			// get "tmp" in front: "ab" becomes "tmpab" and null becomes "tmp".
			File f = File.createTempFile(prefix == null || prefix.length() < 3 ? "tmp" + (prefix == null ? "" : prefix) : prefix, suffix);
			if (deleteOnExit) {
				f.deleteOnExit();
			}
			return f;
		} catch (IOException e) {
			throw new VelroniaException("Unable to create a temporary file: " + e.getMessage(), e);
		}
	}

	public File createTempFile() {
		// A "tmp" prefix with the default suffix, deleted when the JVM exits.
		return createTempFile(null, true, null);
	}
}
