/*
 * Alerts the file name, error code and message when the Uploader refuses to queue a file. The
 * constructor ignores its argument, so the listener keeps no state.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.Window;

import org.wisepersist.gwt.uploader.client.events.FileQueueErrorEvent;
import org.wisepersist.gwt.uploader.client.events.FileQueueErrorHandler;

final class FileQueueErrorListener implements FileQueueErrorHandler
{
	FileQueueErrorListener( AjaxFileUpload uploadPanel)
	{
	}
	
	public final boolean onFileQueueError(FileQueueErrorEvent event)
	{
		Window.alert("FileQueueError: Upload of file " + event.getFile().getName() + " failed due to [" + event.getErrorCode().toString() + "]: " + event.getMessage());
		return true;
	}
}
