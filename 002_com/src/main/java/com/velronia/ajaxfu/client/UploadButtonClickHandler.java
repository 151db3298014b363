/*
 * On an Upload button click, puts the selected file name in a one-element list and sends it with
 * the comment text, with submitFile true. CommentSubmitCallback submits the form only after the
 * comment call succeeds.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.TextArea;

import java.util.ArrayList;
import java.util.List;

final class UploadButtonClickHandler implements ClickHandler
{
	private AjaxFileUpload uploadPanel;
	private final FileUpload fileUpload;
	private final TextArea commentArea;
	
	UploadButtonClickHandler(AjaxFileUpload uploadPanel, final FileUpload upload, final TextArea commentArea)
	{
		this.uploadPanel = uploadPanel;
		this.fileUpload = upload;
		this.commentArea = commentArea;
	}
	public final void onClick(ClickEvent event)
	{
		List list = new ArrayList();
		list.add(fileUpload.getFilename());
		uploadPanel.sendFileComments(list, commentArea.getText(), true);
	}
}
