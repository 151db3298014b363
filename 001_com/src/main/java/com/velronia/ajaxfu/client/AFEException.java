/*
 * Checked exception carrying a message and a flag telling the client whether it must reconnect;
 * the no-argument constructor leaves the flag false.
 */
package com.velronia.ajaxfu.client;

import java.io.Serializable;

/**
 * Exception reported by the remote service
 */
public class AFEException extends Exception implements Serializable {
	boolean reconnectRequired = false;
	public AFEException() {
	}
	public AFEException(String message, boolean reconnectRequired) {
		super(message);
		this.reconnectRequired = reconnectRequired;
	}
	
	public boolean isReconnectRequired(){
		return reconnectRequired;
	}
}
