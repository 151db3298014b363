package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Does absolutely nothing. Used by abortUpload where we are not interested in 
 * knowing the success or not of the abort upload operation
 */
final class NoOpCallback implements AsyncCallback{
		/**
		 * Both methods are empty, so a failed abort is never reported. The status window keeps
		 * polling until the server ends the upload.
		 */
		NoOpCallback(AjaxFileUpload owner){}
		/**
		 * Invoked by RPC when the rpc call returns with an error
		 * @param caught The Throwable instance that was thrown.
		 */
		public final void onFailure(Throwable caught) {}

		/**
		 * Invoked by RPC when the rpc call returns successfully.
		 * 
		 * @param result the instance returned by the rpc call
		 */
		public final void onSuccess(Object result) {	}
	}
