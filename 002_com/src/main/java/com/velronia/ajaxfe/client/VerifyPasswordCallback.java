/*
 * Receives the server's answer on whether the entered encryption password is valid. When it is,
 * the chosen version is downloaded; otherwise an error message is shown.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

final class VerifyPasswordCallback implements AsyncCallback
{
	private FileVersionDialog dialog;
	private final int version;

	VerifyPasswordCallback(FileVersionDialog d, int version)
	{
		dialog = d;
		this.version = version;
	}

	public final void onFailure(Throwable caught)
	{
		// RPC failures show the exception's message, and the dialog stays open.
		dialog.handler.showMessage( "Error", caught.getMessage());
	}

	public final void onSuccess(Object result)
	{
		// The raw callback receives an Object, which is cast here and unboxed in the test below.
		Boolean valid = (Boolean) result;
		if ( valid)
			dialog.downloadVersion(version, dialog.passwordBox.getText());
		else
			dialog.handler.showMessage( "Error", "Incorrect password");
	}
}
