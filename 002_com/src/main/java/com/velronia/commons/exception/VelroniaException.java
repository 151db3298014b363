/*
 * Unchecked error type for wrapped failures. The code constructor sets no cause, and the cause
 * constructors leave the code at 0.
 */
package com.velronia.commons.exception;

/**
 * The application's general failure: a message, an optional cause and an error code.
 */
public class VelroniaException extends RuntimeException {
	/**
	 * Stays 0 unless the message-and-code constructor sets it.
	 */
	private int errorCode;

	public VelroniaException(String message) {
		super(message);
	}

	public VelroniaException(String message, Throwable cause) {
		super(message, cause);
	}

	public VelroniaException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
