/*
 * Bean for one remote directory entry, filled by ServerResponse.listEntries. It adds two derived
 * views: a type label taken from the name's extension and the path with a given prefix removed.
 */
package com.velronia.wefmanager.client;

public final class RemoteFileEntry {
	private boolean folder;
	private String name;
	private String lastModified;
	private long size;
	private String ip;
	private String path;
	public RemoteFileEntry() {
	}
	public final String getLastModified() {
		return lastModified;
	}
	/**
	 * A folder always gives "Folder". Otherwise the label uses the text after the last dot, so
	 * "report.tar.gz" gives "gz file" and "notes." gives " file". A null or dotless name gives
	 * "Generic file".
	 */
	public final String getTypeDescription() {
		if (folder) {
			return "Folder";
		}else if (name != null) {
			int dotIndex = name.lastIndexOf('.');
			if (dotIndex >= 0) {
				return name.substring(dotIndex + 1) + " file";
			}
		}
		return "Generic file";
	}
	public final String getName() {
		return name;
	}
	public final long getSize() {
		return size;
	}
	public final String getIp() {
		return ip;
	}
	public final String getPath() {
		return path;
	}
	public final boolean isFolder() {
		return folder;
	}
	public final void setFolder(boolean folder) {
		this.folder = folder;
	}
	public final void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}
	public final void setName(String name) {
		this.name = name;
	}
	public final void setSize(long size) {
		this.size = size;
	}
	public final void setIp(String ip) {
		this.ip = ip;
	}
	public final void setPath(String path) {
		this.path = path;
	}
	/**
	 * For example, path "/home/a/b.txt" with prefix "/home" gives "/a/b.txt". A non-matching or
	 * null path is returned unchanged, and a null prefix with a non-null path throws
	 * NullPointerException.
	 */
	public final String stripPrefix(String prefix) {
		if (path != null && path.startsWith(prefix)) {
			return path.substring(prefix.length());
		}
		return path;
	}
}
