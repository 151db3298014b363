/*
 * Serializable bean that the server returns from getConfigParameters. The client reads it to
 * choose between the drag-and-drop uploader and the plain form, to set the upload target and the
 * success navigation, and to label the UI. GWT RPC transfers it field by field using the implicit
 * no-argument constructor.
 */
package com.velronia.ajaxfu.client;

import java.io.Serializable;

public class ConfigParamHolder implements Serializable
{
	/**
	 * uploadUrl becomes the form action or the Uploader's URL. successUrl is opened in the parent
	 * frame by UploadCompleteListener once the queue is empty.
	 */
	private String uploadUrl, successUrl, failureUrl;
	/**
	 * UploadPanelConfigCallback builds the drag-and-drop panel when this is true and the plain
	 * form otherwise.
	 */
	private boolean allowDragDropFileUpload;
	/**
	 * The first text labels the drop area when the browser supports drag and drop; the second is
	 * shown when it does not.
	 */
	private String dndUploadLabelMessage, dndUploadWhenNotSupported;
	private String labelForUserComments;
	
	public String getSuccessUrl()
	{
		return successUrl;
	}

	public String getFailureUrl()
	{
		return failureUrl;
	}

	public void setSuccessUrl(String successUrl)
	{
		this.successUrl = successUrl;
	}

	public void setFailureUrl(String failureUrl)
	{
		this.failureUrl = failureUrl;
	}

	public String getUploadUrl()
	{
		return uploadUrl;
	}
	
	public void setUploadUrl(String uploadUrl)
	{
		this.uploadUrl = uploadUrl;
	}
	
	public boolean isAllowDragDropFileUpload()
	{
		return allowDragDropFileUpload;
	}
	
	public void setAllowDragDropFileUpload(boolean allowDragDropFileUpload)
	{
		this.allowDragDropFileUpload = allowDragDropFileUpload;
	}
	
	public String getDndUploadLabelMessage()
	{
		return dndUploadLabelMessage;
	}
	
	public void setDndUploadLabelMessage(String dndUploadLabelMessage)
	{
		this.dndUploadLabelMessage = dndUploadLabelMessage;
	}
	
	public String getDndUploadWhenNotSupported()
	{
		return dndUploadWhenNotSupported;
	}
	
	public void setDndUploadWhenNotSupported(String dndUploadWhenNotSupported)
	{
		this.dndUploadWhenNotSupported = dndUploadWhenNotSupported;
	}
	/**
	 * Null yields a built-in HTML caption; an empty string is returned unchanged, so it produces
	 * an empty caption.
	 */
	public String getLabelForUserComments()
	{
		if( labelForUserComments == null)
			return "<b>User comments</b> <small>(Optional)</small>";
		return labelForUserComments;
	}

	public void setLabelForUserComments(String labelForUserComments)
	{
		this.labelForUserComments = labelForUserComments;
	}
}
