package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Callback for the poll status request
 */
final class StatusPollCallback implements AsyncCallback{
	/**
	 * owner.owner is the AjaxFileUpload whose window and config this callback uses.
	 */
	private StatusPollTimer owner;

	StatusPollCallback(StatusPollTimer pollTimer){
		this.owner = pollTimer;
	}
	/**
	 * Invoked by RPC when the rpc call returns with an error
	 * @param caught The Throwable instance that was thrown.
	 */
	public final void onFailure(Throwable caught) {
		// Hide the window and take the user to the FailureUrl, if one is configured
		owner.owner.statusWindow.hide();
		// Hiding the window stops the timer. The redirect happens only when FailureUrl is
		// non-empty.
		if (owner.owner.config.getFailureUrl() != null && owner.owner.config.getFailureUrl().length() > 0){
			Window.open(owner.owner.config.getFailureUrl(), "_parent", "");
		}
	}

	/**
	 * Invoked by RPC when the rpc call returns successfully.
	 * 
	 * @param result the instance returned by the rpc call
	 */
	public final void onSuccess(Object result) {
		
		UploadingFileStatus status = (UploadingFileStatus)result;
		// A null status means no upload is in progress and is treated as success.
		if (status == null){
			// No upload in progress: hide the window and redirect to the SuccessUrl, if one is configured
			owner.owner.statusWindow.hide();
			if (owner.owner.config.getSuccessUrl() != null && owner.owner.config.getSuccessUrl().length() > 0){
				Window.open(owner.owner.config.getSuccessUrl(), "_parent", "");
			}
		} else { // Still uploading

			// Update the UI with the status received from the server.
	    	String fileSizeString = status.getApproximateSize();
			owner.owner.statusWindow.setFileNameText(status.getFileName());
			// This can hide the window after the fifth "transfer completed" update. The remaining
			// setters still run.
			owner.owner.statusWindow.setFileSizeText(fileSizeString);
			owner.owner.statusWindow.setTransferredText(status.getTransferredSoFar());
			// The double is truncated to an int. For example, 33.7 becomes 33.
			owner.owner.statusWindow.setPercentCompleteText(status.getPercentDoneString(), (int)status.getPercentDone(), status.getTimeElapsed(), status.getTimeRemaining(), status.getSpeed());
		}
	}
}
