/*
 * Alerts the file name, error code and message when an upload fails. The constructor ignores its
 * argument, and the status window is not hidden here.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.Window;

import org.wisepersist.gwt.uploader.client.events.UploadErrorEvent;
import org.wisepersist.gwt.uploader.client.events.UploadErrorHandler;

final class UploadErrorListener implements UploadErrorHandler
{
	UploadErrorListener( AjaxFileUpload uploadPanel)
	{
	}
	
	public final boolean onUploadError(UploadErrorEvent event)
	{
		// display the error to the user
		Window.alert("Upload of file " + event.getFile().getName() + " failed due to [" + event.getErrorCode().toString() + "]: " + event.getMessage());
		return true;
	}
}
