/*
 * Serializable record of one file or folder in a listing, filled once through the constructor and
 * read through getters only; DefaultFileManagerServer.getFiles builds one per listed entry.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

/**
 * One entry of a folder listing. The path is the folder, relative to its mounting point.
 */
public class FileHolder implements Serializable {
	private String name;
	/**
	 * getFiles stores the relative path it was asked for here, with "" in place of null.
	 */
	private String path;
	private String imagePath;
	/**
	 * getFiles fills this from File.lastModified, milliseconds since the epoch.
	 */
	private long modifiedDate;
	/**
	 * getFiles reports 0 for folders and File.length for files.
	 */
	private long sizeInBytes;
	private boolean directory;

	public FileHolder(String name, String path, String imagePath, long modifiedDate, long sizeInBytes, boolean directory) {
		this.name = name;
		this.path = path;
		this.imagePath = imagePath;
		this.modifiedDate = modifiedDate;
		this.sizeInBytes = sizeInBytes;
		this.directory = directory;
	}
	public String getName() {
		return name;
	}
	public String getPath() {
		return path;
	}
	public String getImagePath() {
		return imagePath;
	}
	public long getModifiedDate() {
		return modifiedDate;
	}
	public long getSizeInBytes() {
		return sizeInBytes;
	}
	public boolean isDirectory() {
		return directory;
	}
}
