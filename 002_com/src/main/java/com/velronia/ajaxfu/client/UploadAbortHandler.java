/*
 * Callback contract that receives the name of the file whose upload should stop.
 */
package com.velronia.ajaxfu.client;

/**
 * Aborts an upload in progress. Implemented by AjaxFileUpload and called from the status window's
 * Abort button.
 */
public interface UploadAbortHandler
{
	public void abortUploads(String fileName);
}
