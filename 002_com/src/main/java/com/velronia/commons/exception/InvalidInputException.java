/*
 * Unchecked, so callers need not declare it; it carries a message only, with no cause.
 */
package com.velronia.commons.exception;

/**
 * A value given by a user or a caller that cannot be accepted.
 */
public class InvalidInputException extends RuntimeException {
	public InvalidInputException(String message) {
		super(message);
	}
}
