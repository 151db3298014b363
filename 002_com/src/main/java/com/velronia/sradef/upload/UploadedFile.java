/*
 * Immutable holder: the three values are fixed by the constructor, stored as given, null included,
 * and only read back by the getters.
 */
package com.velronia.sradef.upload;

/**
 * A file received by an upload: where it was stored, its name and the uploader's comment.
 */
public class UploadedFile {
	private final String filePath;
	private final String fileName;
	private final String comment;

	public UploadedFile(String filePath, String fileName, String comment) {
		this.filePath = filePath;
		this.fileName = fileName;
		this.comment = comment;
	}
	public String getFilePath() {
		return filePath;
	}
	public String getFileName() {
		return fileName;
	}
	public String getComment() {
		return comment;
	}
}
