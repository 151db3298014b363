/*
 * Handles the status window's Abort button: if the file name label shows non-empty text, relabels
 * the button and passes that text as the file name to the window's abort handler.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class AbortClickHandler implements ClickHandler
{
	private FileUploadStatusWindow statusWindow;
	
	AbortClickHandler(FileUploadStatusWindow statusWindow)
	{
		this.statusWindow = statusWindow;
	}

	@Override
	public final void onClick(ClickEvent event)
	{
			if(
				statusWindow.fileNameLabel != null 
				&& statusWindow.fileNameLabel.getText().length() > 0
			)
			{
				statusWindow.abortButton.setText("Aborting...");
				statusWindow.abortHandler.abortUploads( statusWindow.fileNameLabel.getText());
			}
	}
}
