package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FormPanel.SubmitCompleteEvent;
import com.google.gwt.user.client.ui.FormPanel.SubmitCompleteHandler;

final class UploadCompleteHandler implements SubmitCompleteHandler{
	// pointer to the owner
	private com.velronia.ajaxfu.client.AjaxFileUpload  owner;
	
	UploadCompleteHandler(com.velronia.ajaxfu.client.AjaxFileUpload  owner){
		this.owner = owner;
	}

	/**
	 * When the form submission is completed, this
	 * event is fired.
	 * 
	 * The results string is ignored for now
	 */
	@Override
	public final void onSubmitComplete(SubmitCompleteEvent event) {
		// Hiding ends polling on the next timer run. The submit result text is not read.
		owner.statusWindow.hide();
		
		// Redirect to the SuccessUrl if one is configured
		if (owner.config.getSuccessUrl() != null && owner.config.getSuccessUrl().length() > 0){
			Window.open(owner.config.getSuccessUrl(), "_parent", "");
		}
	}
}
