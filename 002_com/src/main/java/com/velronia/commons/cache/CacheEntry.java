/*
 * Thin wrapper over a FileComment. The id is stored as its author and the text as its comment.
 * Loading and saving delegate to the FileComment's own file methods.
 */
package com.velronia.commons.cache;

import com.velronia.commons.comment.FileComment;

import java.io.File;

/**
 * One cached text about a file (a note and who wrote it), kept in its own XML file in the
 * FileComment format.
 */
public final class CacheEntry {
	/**
	 * Starts empty, so the getters work before any load.
	 */
	private FileComment comment = new FileComment();

	public boolean load(File file) {
		// Loads into a fresh object and swaps it in only on success, so a failed load leaves the
		// earlier content intact.
		FileComment loaded = new FileComment();
		if (!loaded.loadFromFile(file)) {
			return false;
		}
		comment = loaded;
		return true;
	}

	public void save(File file) {
		comment.saveToFile(file);
	}

	public void setId(String id) {
		// The id goes into the author slot, so getAuthor returns it.
		comment.setAuthor(id);
	}

	public void setText(String text) {
		comment.setComment(text);
	}

	public String getAuthor() {
		return comment.getAuthor();
	}

	public String getComment() {
		return comment.getComment();
	}

	public long getCreatedOn() {
		return comment.getCreationDate();
	}

	public long getLastModifiedOn() {
		return comment.getLastModified();
	}
}
