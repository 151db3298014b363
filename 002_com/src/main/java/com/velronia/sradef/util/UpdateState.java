/*
 * One shared string guarded by the instance lock; getInstance is synchronized, so only one
 * instance is made.
 */
package com.velronia.sradef.util;

/**
 * State of the software update: empty when no update is under way.
 */
public final class UpdateState {

	private static UpdateState instance = null;

	private String value = "";

	private UpdateState() {}

	public static synchronized UpdateState getInstance() {
		if (instance == null) {
			instance = new UpdateState();
		}
		return instance;
	}

	public synchronized String getValue() {
		return value;
	}

	public synchronized void setValue(String value) {
		// Null is stored as empty, so getValue never returns null.
		this.value = value == null ? "" : value;
	}
}
