/*
 * Submit guard for the plain upload form. A missing file selection shows an alert and cancels the
 * post; otherwise the panel opens its status window before the browser sends the form.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormPanel.SubmitEvent;
import com.google.gwt.user.client.ui.FormPanel.SubmitHandler;

/**
 * Runs before the plain upload form is posted: refuses an empty file selection, otherwise opens
 * the status window that polls the upload's progress.
 */
final class UploadFormSubmitHandler implements SubmitHandler
{
	private AjaxFileUpload uploadPanel;
	private final FileUpload fileUpload;
	
	UploadFormSubmitHandler(AjaxFileUpload uploadPanel, FileUpload fileUpload)
	{
		this.uploadPanel = uploadPanel;
		this.fileUpload = fileUpload;
	}
	@Override
	public final void onSubmit(SubmitEvent event)
	{
		// A null and an empty file name both count as no file selected.
		if (fileUpload.getFilename() == null || fileUpload.getFilename().length() == 0)
		{
			Window.alert("Select a file to upload first.");
			// Cancelling stops the form post, and the return keeps the status window from opening
			// for an upload that never starts.
			event.cancel();
			return;
		}
		// Runs only for a form that is actually being posted.
		uploadPanel.displayUploadStatusWindow();
	}
}
