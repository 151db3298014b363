/*
 * Splits each line of a text at its first '=' into a trimmed name and value, kept in line order
 * for lookup.
 */
package com.velronia.commons.util.text;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * "name=value" lines of a text, by name.
 */
public final class NameValuePairs {
	private final Map pairs = new LinkedHashMap();

	public NameValuePairs(String text) {
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			int pos = lines[i].indexOf('=');
			// pos > 0 skips lines with no '=' or with an empty name; "a = b=c" gives a -> "b=c",
			// and a repeated name keeps its last value.
			if (pos > 0) {
				pairs.put(lines[i].substring(0, pos).trim(), lines[i].substring(pos + 1).trim());
			}
		}
	}

	/**
	 * The value of the name, or null.
	 */
	public String getValue(String name) {
		return (String) pairs.get(name);
	}
}
