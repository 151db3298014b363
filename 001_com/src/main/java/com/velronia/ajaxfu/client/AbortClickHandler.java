package com.velronia.ajaxfu.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class AbortClickHandler implements ClickHandler {
	
	// The owner
	private FileUploadStatusWindow statusWindow;
	
	AbortClickHandler(FileUploadStatusWindow statusWindow){
		this.statusWindow = statusWindow;
	}

	/**
	 * If a file name is shown, changes the abort button text to "Aborting..."
	 * and asks the abort handler to abort the upload of that file.
	 */
	@Override
	public final void onClick(ClickEvent event) {
		// Nothing happens while the label is empty. The label text is sent as the upload's id, and
		// the button shows "Aborting..." until setRunning resets it.
		if (statusWindow.fileNameLabel != null && statusWindow.fileNameLabel.getText().length() > 0){
			statusWindow.abortButton.setText("Aborting...");
			statusWindow.abortHandler.abortUploads(statusWindow.fileNameLabel.getText());
		};
	}
}
