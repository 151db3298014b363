/*
 * Handles the getConfigParameters reply requested by buildUploadForm. On success, it stores the
 * config and points the already built form at the upload URL. On failure, it alerts the error and
 * the form keeps no action.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

final class UploadActionConfigCallback implements AsyncCallback
{
	private AjaxFileUpload uploadPanel;
	
	UploadActionConfigCallback(AjaxFileUpload uploadPanel)
	{
		this.uploadPanel = uploadPanel;
	}
	public final void onFailure(Throwable arg0)
	{
		if (arg0 instanceof AFEException)
		{
			// With an empty title, an AFEException shows only its message. Other failures are
			// prefixed with COMMUNICATION_ERROR and " - ERROR: ".
			final String title = "";
			final String message = arg0.getMessage();
			if (title != null && title.trim().length() != 0)
				Window.alert(title + " - ERROR: " + message);
			else
				Window.alert(message);
			return;
		}
		else
		{
			final String title = AjaxFileUpload.COMMUNICATION_ERROR;
			final String message = arg0.getMessage();
			if (title != null && title.trim().length() != 0)
				Window.alert(title + " - ERROR: " + message);
			else
				Window.alert(message);
			return;
		}
	}
	public final void onSuccess(Object arg0)
	{
		ConfigParamHolder config = (ConfigParamHolder)arg0;
		uploadPanel.config = config;
		// formPanel exists here because buildUploadForm creates it before issuing this request.
		this.uploadPanel.formPanel.setAction(uploadPanel.config.getUploadUrl());
	}
}
