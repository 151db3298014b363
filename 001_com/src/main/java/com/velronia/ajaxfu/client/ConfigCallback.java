package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Callback from the getConfigParameters call
 */
final class ConfigCallback implements AsyncCallback{
	private AjaxFileUpload owner;
	ConfigCallback(AjaxFileUpload owner){
		this.owner = owner;
	}
	
	/**
	 * Invoked by RPC when the rpc call returns with an error
	 * @param caught The Throwable instance that was thrown. The type of 
	 * the actual instance depends upon the circumstances.
	 */
	public final void onFailure(Throwable caught) {
		// AFEException messages are shown as is. Any other failure is prefixed with
		// COMMUNICATION_ERROR. After a failure the form action stays unset.
		if (caught instanceof AFEException) {
			String id = "";
			if (id != null && id.trim().length() != 0){
				Window.alert(id + " - ERROR: " + caught.getMessage());
			} else { // Nothing to prefix
				Window.alert(caught.getMessage());
			}
			return;
		} else {
			String s = AjaxFileUpload.COMMUNICATION_ERROR;
			if (s != null && s.trim().length() != 0){
				Window.alert(s + " - ERROR: " + caught.getMessage());
			} else { // Nothing to prefix
				Window.alert(caught.getMessage());
			}
			return;
		}
	}

	/**
	 * Invoked by RPC when the rpc call returns successfully.
	 * 
	 * @param result the instance returned by the rpc call
	 */
	public final void onSuccess(Object result) {
		// Keep the configuration and post the form to the configured upload URL
		owner.config = (ConfigParamHolder)result;
		// Until this runs the form has no action. The returned config also replaces the default
		// URLs read by the other callbacks.
		owner.formPanel.setAction(owner.config.getUploadUrl());
	}
}
