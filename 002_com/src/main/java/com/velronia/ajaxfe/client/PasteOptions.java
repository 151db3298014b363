/*
 * Serializable paste result that also travels back from the client; paste reads only getFiles from
 * the options it receives and ignores the other two fields.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

/**
 * Result of a paste: state 1 done, 2 some files exist in the target (ask the user), 3 error
 * (see the message).
 */
public class PasteOptions implements Serializable {
	private PasteOptionsForOneFile[] files;
	/**
	 * paste sets 1 when every file was pasted or skipped, 2 when it stops to ask, and 3 on any
	 * error.
	 */
	private int fileState;
	private String messageFromServer;

	public PasteOptions(PasteOptionsForOneFile[] files, int fileState, String messageFromServer) {
		this.files = files;
		this.fileState = fileState;
		this.messageFromServer = messageFromServer;
	}
	public PasteOptionsForOneFile[] getFiles() {
		return files;
	}
	public int getFileState() {
		return fileState;
	}
	public String getMessageFromServer() {
		return messageFromServer;
	}
}
