/*
 * Async counterpart of AjaxFileUploadService, used through AjaxFileUpload.rpcService. Each method
 * takes the same leading parameters plus an AsyncCallback that receives the result or failure.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

public interface AjaxFileUploadServiceAsync 
{
	public void setFileComment(List dmpCheckOutPathName, String fileComment, AsyncCallback callback);
	
	public void getConfigParameters(AsyncCallback callback);
	
	public void abortUploads(String archiveMountingPoint, String projectName,  String cookie, AsyncCallback callback);
	
	public void getUploadingFileStatus(AsyncCallback callback);
}
