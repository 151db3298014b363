package com.velronia.ajaxfu.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;

final class UploadClickHandler implements ClickHandler {
	// The upload widget that owns the form
	private com.velronia.ajaxfu.client.AjaxFileUpload  owner;
	
	UploadClickHandler(com.velronia.ajaxfu.client.AjaxFileUpload  owner){
		this.owner = owner;
	}

	/**
	 * Submits the upload form. If the submit fails, the user is told
	 * and the status window is hidden.
	 */
	@Override
	public final void onClick(ClickEvent event) {
		try {
			// If submit throws, the user sees an alert. Hiding the status window clears running,
			// so its poll timer stops on its next run.
			owner.formPanel.submit();	
		} catch (Exception e) {
			Window.alert("Unable to upload file. Please ensure the path is correct and you have read access to the file.");
			owner.statusWindow.hide();
		}
	}
}
