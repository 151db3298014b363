/*
 * Handles the version dialog's Download button. It first checks that an encrypted file has a
 * password, then turns the selected list entry into a version number. Encrypted files go through a
 * server password check via VerifyPasswordCallback; other files download at once with a fixed
 * placeholder password.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class DownloadClickHandler implements ClickHandler
{
	private FileVersionDialog dialog;

	DownloadClickHandler( FileVersionDialog d)
	{
		dialog = d;
	}

	@Override
	public final void onClick( ClickEvent event)
	{
		// passwordBox exists only for encrypted files, so unencrypted files skip this check.
		if ( dialog.passwordBox != null && dialog.passwordBox.getText().isEmpty())
		{
			dialog.handler.showMessage( "Password missing", "Files are encrypted. Please specify a password to decrypt");
			return;
		}
		// Integer.MAX_VALUE is the value FileVersionDialog shows as "Current", so the first list
		// entry and any entry that fails to parse both request that version.
		int version = Integer.MAX_VALUE;
		if ( dialog.versionList.getSelectedIndex() == 0)
			version = Integer.MAX_VALUE;
		else
		{
			try
			{
				version = Integer.parseInt( dialog.versionList.getValue(dialog.versionList.getSelectedIndex()));
			}
			catch( Exception e)
			{
				// not a number: fall back to the current version
			}
		}
		if ( dialog.versionHolder.isEncrypted())
		{
			// The download waits for the server's answer; the callback carries the chosen version
			// so it can call downloadVersion itself.
			dialog.fileService.verifyEncryptionPassword( dialog.userId, dialog.sessionId, dialog.versionHolder.getFileName(), dialog.passwordBox.getText(), new VerifyPasswordCallback( dialog, version));
			return;
		}
		dialog.downloadVersion(version, "NO_PWD_REQUIRED_FILE_NOT_ENCRYPTED");
	}
}
