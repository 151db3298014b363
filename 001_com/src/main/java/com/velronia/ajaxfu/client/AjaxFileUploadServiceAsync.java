/*
 * Callback form of AjaxFileUploadService: each method takes the same arguments plus an
 * AsyncCallback that receives the result or failure.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The async counterpart of <code>AjaxFileUploadService</code>.
 */
public interface AjaxFileUploadServiceAsync {
  public void abortUploads(String mountingPoint, String currentPathName, String transactionId, AsyncCallback callback);
  public void getConfigParameters(AsyncCallback callback);
  public void getUploadingFileStatus(AsyncCallback callback);
}
