/*
 * Serializable per-file decision inside a PasteOptions; the server fills it and the client can
 * change the action before resending.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

/**
 * One file of a paste and what to do with it: 0 paste, 1 it exists in the target (ask),
 * 2 overwrite.
 */
public class PasteOptionsForOneFile implements Serializable {
	private String fileName;
	/**
	 * paste skips action 1 and pastes both 0 and 2, removing any existing target first in either
	 * case.
	 */
	private int action;

	public PasteOptionsForOneFile(String fileName, int action) {
		this.fileName = fileName;
		this.action = action;
	}
	public String getFileName() {
		return fileName;
	}
	public int getAction() {
		return action;
	}
	public void setAction(int action) {
		this.action = action;
	}
}
