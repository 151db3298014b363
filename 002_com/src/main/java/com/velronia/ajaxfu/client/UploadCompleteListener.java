/*
 * Runs after each Uploader file finishes. It starts the next queued upload; when nothing is left
 * queued, it hides the status window and, if a success URL is configured, opens it in the parent
 * frame.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.Window;

import java.util.ArrayList;
import java.util.List;

import org.wisepersist.gwt.uploader.client.events.UploadCompleteEvent;
import org.wisepersist.gwt.uploader.client.events.UploadCompleteHandler;

final class UploadCompleteListener implements UploadCompleteHandler
{
	private AjaxFileUpload uploadPanel;
	
	UploadCompleteListener(AjaxFileUpload uploadPanel)
	{
		this.uploadPanel = uploadPanel;
	}
	public final boolean onUploadComplete(UploadCompleteEvent event)
	{
		List list = new ArrayList();
		list.add(event.getFile().getName());
		uploadPanel.uploader.startUpload();

		int filesQueued = uploadPanel.uploader.getStats().getFilesQueued();
		// statusWindow exists here because UploadStartListener displayed it when this file's
		// upload began.
		if( filesQueued == 0)
		{
			// Clean up
			uploadPanel.statusWindow.hide();
			
			// Navigate the parent frame to the success URL.
			if(uploadPanel.config.getSuccessUrl() != null && uploadPanel.config.getSuccessUrl().length() > 0)
				Window.open(uploadPanel.config.getSuccessUrl(),"_parent","");
		}
		return true;
	}
}
