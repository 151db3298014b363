/*
 * Serializable note record whose fields are filled through setters; the HTML flag can be set
 * through setHTML but has no getter in this class.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

/**
 * A note attached to a file or folder.
 */
public class FileNoteHolder implements Serializable {
	/**
	 * Stored as given; no check is made that it is non-empty.
	 */
	private String author;
	private String note;
	/**
	 * Both timestamps are plain long values with no unit enforced here; zero until set.
	 */
	private long createdOn;
	private long lastModifiedOn;
	private boolean html;

	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public long getCreatedOn() {
		return createdOn;
	}
	public void setCreatedOn(long createdOn) {
		this.createdOn = createdOn;
	}
	public long getLastModifiedOn() {
		return lastModifiedOn;
	}
	public void setLastModifiedOn(long lastModifiedOn) {
		this.lastModifiedOn = lastModifiedOn;
	}
	public void setHTML(boolean html) {
		this.html = html;
	}
}
