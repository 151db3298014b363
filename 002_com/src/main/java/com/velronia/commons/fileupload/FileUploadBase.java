package com.velronia.commons.fileupload;

/**
 * Errors of multipart request parsing.
 */
public abstract class FileUploadBase {

	/**
	 * The request is not of a multipart content type.
	 */
	public static class InvalidContentTypeException extends RuntimeException {
	}
}
