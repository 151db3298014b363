package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;

/**
 * Each method here needs a matching method in AjaxFileUploadServiceAsync with the same leading
 * parameters plus a trailing AsyncCallback.
 * The servlet AjaxFileUploadServiceImpl answers at this path under the module base URL.
 */
@RemoteServiceRelativePath("upload")
public interface AjaxFileUploadService extends RemoteService
{
	public void setFileComment(List dmpCheckOutPathName, String fileComment);
	public ConfigParamHolder getConfigParameters(  );
	public void abortUploads( String achiveMountingPoint, String projectName, String exceptionMessage);
	public UploadingFileStatus getUploadingFileStatus();
}
