/*
 * Serializable description of one mounting point, fixed at construction, which checkForAccess
 * searches to decide whether a request may read or write a folder.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

/**
 * A folder the user can browse: its display name, its id ("name$") and the user's rights on it.
 */
public class MountingPoint implements Serializable {
	private String friendlyName;
	/**
	 * checkForAccess matches the requested mounting point against this value both as given and
	 * with "$" appended.
	 */
	private String path;
	/**
	 * Read is required for listing, copying and download zips.
	 */
	private boolean readAllowed;
	/**
	 * Write is required for deleting, renaming, new folders, cutting, pasting, extracting and
	 * ordinary zips.
	 */
	private boolean writeAllowed;

	public MountingPoint(String friendlyName, String path, boolean readAllowed, boolean writeAllowed) {
		this.friendlyName = friendlyName;
		this.path = path;
		this.readAllowed = readAllowed;
		this.writeAllowed = writeAllowed;
	}
	public String getFriendlyName() {
		return friendlyName;
	}
	public String getPath() {
		return path;
	}
	public boolean isReadAllowed() {
		return readAllowed;
	}
	public boolean isWriteAllowed() {
		return writeAllowed;
	}
}
