/*
 * Orders strings alphabetically regardless of case, through String.compareToIgnoreCase.
 */
package com.velronia.ajaxofd.server;

import java.util.Comparator;

/**
 * Sorts the file names listed by FolderManager, ignoring case.
 */
public class FileNameComparator implements Comparator {

	public FileNameComparator(FolderManager folderManager) {
	}

	public int compare(Object o1, Object o2) {
		// Both arguments are cast to String, so a non-String element throws ClassCastException;
		// "Readme" and "README" compare as equal (0).
		return ((String) o1).compareToIgnoreCase((String) o2);
	}
}
