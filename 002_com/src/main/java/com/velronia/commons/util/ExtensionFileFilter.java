/*
 * Builds a file filter from a set of extensions, each normalised to a lower-case ".ext" form as it
 * is added. A file is accepted when its lower-cased name ends with any of them. Folders are never
 * checked against the extensions; they pass or fail as a group, according to matchDirectories.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Accepts the files whose name ends with one of the extensions (case ignored), and folders if asked.
 */
public final class ExtensionFileFilter implements FileFilter {
	private final List extensions = new ArrayList();
	private boolean matchDirectories;

	/**
	 * @param extension e.g. ".eml", "eml" or "*.eml"
	 */
	public void addExtension(String extension) {
		// The input is trimmed and lower-cased, the leading '*' is dropped and a dot is added if
		// missing, so "*.EML", ".eml" and " eml " all store ".eml".
		String e = extension.trim().toLowerCase();
		if (e.startsWith("*")) {
			e = e.substring(1);
		}
		extensions.add(e.startsWith(".") ? e : "." + e);
	}

	/**
	 * Replaces every earlier extension with this one, so the filter then accepts only that
	 * extension.
	 */
	public void setExtension(String extension) {
		extensions.clear();
		addExtension(extension);
	}

	public void setMatchDirectories(boolean matchDirectories) {
		this.matchDirectories = matchDirectories;
	}

	public boolean accept(File f) {
		if (f.isDirectory()) {
			return matchDirectories;
		}
		// Lower-casing the name here pairs with the lower-cased extensions to make the match
		// ignore case. With no extension added, every file is rejected.
		String name = f.getName().toLowerCase();
		for (int i = 0; i < extensions.size(); i++) {
			if (name.endsWith((String) extensions.get(i))) {
				return true;
			}
		}
		return false;
	}
}
