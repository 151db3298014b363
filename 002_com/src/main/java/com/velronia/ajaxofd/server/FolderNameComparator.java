/*
 * Adds no behavior of its own, so folder names sort by exactly the inherited case-insensitive
 * String comparison.
 */
package com.velronia.ajaxofd.server;

/**
 * Sorts the folder names listed by FolderManager, the same way as file names.
 */
public class FolderNameComparator extends FileNameComparator {

	public FolderNameComparator(FolderManager folderManager) {
		super(folderManager);
	}
}
