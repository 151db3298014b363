/*
 * Runs as each Uploader file begins sending. It sends that file's name with the current comment
 * text, using submitFile false because the Uploader transmits the file itself. It then records the
 * name in uploadedFileNames and shows the status window, which starts another poll timer on every
 * call.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.ui.TextArea;

import java.util.ArrayList;
import java.util.List;

import org.wisepersist.gwt.uploader.client.events.UploadStartEvent;
import org.wisepersist.gwt.uploader.client.events.UploadStartHandler;

final class UploadStartListener implements UploadStartHandler
{
	private AjaxFileUpload uploadPanel;
	private final TextArea commentArea;
	
	UploadStartListener(AjaxFileUpload uploadPanel, TextArea commentArea)
	{
		this.uploadPanel = uploadPanel;
		this.commentArea = commentArea;
	}
	
	public final boolean onUploadStart(UploadStartEvent event)
	{
		
		List list = new ArrayList();
		list.add(event.getFile().getName());
		uploadPanel.sendFileComments(list, commentArea.getText(), false);
		uploadPanel.uploadedFileNames.add(event.getFile().getName());
		uploadPanel.displayUploadStatusWindow();
		return true;
	}
}
