/*
 * Runs when the Uploader's file dialog closes. It starts uploading only if files are queued and no
 * upload is in progress, so a second selection during a transfer does not start a parallel upload.
 */
package com.velronia.ajaxfu.client;

import org.wisepersist.gwt.uploader.client.events.FileDialogCompleteEvent;
import org.wisepersist.gwt.uploader.client.events.FileDialogCompleteHandler;

final class FileDialogCompleteListener implements FileDialogCompleteHandler
{
	private AjaxFileUpload uploadPanel;

	FileDialogCompleteListener(AjaxFileUpload uploadPanel)
	{
		this.uploadPanel = uploadPanel;
	}
	
	public final boolean onFileDialogComplete(FileDialogCompleteEvent event)
	{
		// call startUpload() if files have been selected and no upload is in progress
		if (event.getTotalFilesInQueue() > 0 &&
				uploadPanel.uploader.getStats().getUploadsInProgress() <= 0)
			uploadPanel.uploader.startUpload();
		return true;
	}
}
