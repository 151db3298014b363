/*
 * Checked exception that signals a failed decryption, with or without a wrapped cause.
 */
package com.velronia.exception;

/**
 * Thrown when an encrypted string cannot be decrypted.
 */
public final class CryptoException extends Exception {

	public CryptoException(String text) {
		super(text);
	}
	
	public CryptoException(String text, Throwable t) {
		super(text, t);
	}
}
