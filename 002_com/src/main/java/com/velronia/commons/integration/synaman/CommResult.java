package com.velronia.commons.integration.synaman;

import java.io.File;

/**
 * Encapsulates the file location and state for result of sending file to
 * SynaMan.
 */
public final class CommResult {
	private File file;
	private CommResultState state;
	private String message;
	/**
	 * Holds -1 when the response had no parsable MinEmailSize.
	 */
	private long minEmailSize;

	public final File getFile() {
		return this.file;
	}

	public final CommResultState getState() {
		return this.state;
	}

	public final void setFile(File value) {
		this.file = value;
	}

	public final void setState(CommResultState value) {
		this.state = value;
	}

	public final String getMessage() {
		return message;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final long getMinEmailSize() {
		return minEmailSize;
	}

	public final void setMinEmailSize(long minEmailSize) {
		this.minEmailSize = minEmailSize;
	}

	/**
	 * Outcome of a transfer to SynaMan.
	 */
	public enum CommResultState {
		/**
		 * ERROR also covers unknown return codes and connection failures.
		 */
		ERROR, NO_CHANGE, NO_LICENSE, MODIFIED, OKAY;	
	}
}
