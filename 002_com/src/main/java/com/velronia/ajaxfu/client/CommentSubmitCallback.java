/*
 * Receives the reply to setFileComment. On success with submitFile set, it submits the form, so
 * the file follows its comment. A failed comment call does nothing, and the form is not submitted.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

final class CommentSubmitCallback implements AsyncCallback
{
	private AjaxFileUpload uploadPanel;
	
	private final boolean submitFile;
	
	CommentSubmitCallback(AjaxFileUpload uploadPanel, boolean submitFile)
	{
		this.uploadPanel = uploadPanel;
		this.submitFile = submitFile;
	}
	public final void onFailure(Throwable arg0)
	{
	}

	public final void onSuccess(Object arg0)
	{
		if( submitFile)
		{
			try
			{
				uploadPanel.formPanel.submit();
			}
			catch(Exception e)
			{
				// If submit throws, the user is alerted and the status window is hidden, so no
				// progress popup is left showing.
				Window.alert("Unable to upload file. Please ensure the path is correct and you have read access to the file.");
				uploadPanel.statusWindow.hide();
			}
		}
	}
}
