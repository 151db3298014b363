/*
 * Reads the host operating system from JVM system properties.
 */
package com.velronia.commons.util;

/**
 * The operating system the server runs on.
 */
public final class OSInfo {

	private OSInfo() {
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/**
	 * The major.minor version of the operating system (e.g. 6.1 for Windows 7), 0 if unknown.
	 */
	public static float getVersion() {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(\\d+)(\\.\\d+)?").matcher(System.getProperty("os.version", ""));
		// Takes the leading number and the first fraction from os.version, so "6.1.7601" gives 6.1
		// and "10" gives 10. A version that does not start with a digit gives 0.
		return m.find() ? Float.parseFloat(m.group(1) + (m.group(2) == null ? "" : m.group(2))) : 0f;
	}
}
