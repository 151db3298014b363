package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.rpc.RemoteService;

/**
 * The client side stub for the RPC service.
 */
public interface AjaxFileUploadService extends RemoteService {
	/**
	 * This method is called when the client wants to cancel an in-progress
	 * service request
	 * @param mountingPoint The mounting point where the current file selected by the user resides
	 * @param currentPathName The pathName where the current file selected by the user resides
	 * @param transactionId The transaction Id for which the service request needs to be cancelled
	 */
	public void abortUploads(String mountingPoint, String currentPathName, String transactionId);
	
	/**
	 * This method is called to get the parameters from the server, so that they
	 * can be used to test and set up the system
	 * @return The configuration parameters
	 */
	public ConfigParamHolder getConfigParameters();
	
	/**
	 * Returns the UploadingFileStatus object
	 * @return The UploadingFileStatus object
	 */
	public UploadingFileStatus getUploadingFileStatus();
}
