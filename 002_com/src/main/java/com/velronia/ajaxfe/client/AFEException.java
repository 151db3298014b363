/*
 * Subclass that adds no behaviour; both constructors defer to the upload widget's exception, and
 * the second passes the message and the reconnect flag through unchanged.
 */
package com.velronia.ajaxfe.client;

/**
 * Exception reported by the file manager service. It is the upload widget's
 * exception under the file manager's package name.
 */
public class AFEException extends com.velronia.ajaxfu.client.AFEException {
	public AFEException() {
	}
	public AFEException(String message, boolean reconnectRequired) {
		super(message, reconnectRequired);
	}
}
