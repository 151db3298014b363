/*
 * Returns the last lines of a text file that contain a filter, oldest first. It reads the whole
 * file once as UTF-8 and keeps only a sliding window of matching lines.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads the tail of a log file.
 */
public final class LogFileReader {
	private final File file;

	public LogFileReader(String path) {
		this.file = new File(path);
	}

	/**
	 * Adds to result, oldest first, the last count lines that contain the filter (all lines when
	 * the filter is blank).
	 */
	public void readLastLines(int count, String filter, boolean ignoreCase, List result) {
		// A missing file or a count of zero or less leaves result untouched.
		if (!file.exists() || count <= 0) {
			return;
		}
		// The filter is lower-cased once here, not for every line. A null or empty filter becomes
		// null, which lets every line through.
		String f = filter == null || filter.length() == 0 ? null : (ignoreCase ? filter.toLowerCase() : filter);
		LinkedList lines = new LinkedList();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = br.readLine()) != null) {
				if (f == null || (ignoreCase ? line.toLowerCase() : line).contains(f)) {
					lines.add(line);
					if (lines.size() > count) {
						lines.removeFirst();
					}
				}
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read " + file + ": " + e.getMessage());
		}
		// Also runs after a read error, so the lines gathered before the failure are still
		// returned.
		result.addAll(lines);
	}
}
