/*
 * Action listener for the Connect button of the connection dialog.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Applies the connection parameters and closes the dialog on success.
 */
final class ConnectListener implements ActionListener
{
	/** the connection dialog */
	private ConnectionDialog dialog;

	/**
	 * Class constructor.
	 * 
	 * @param dialog the connection dialog
	 */
	ConnectListener(final ConnectionDialog dialog)
	{
		super();
		this.dialog = dialog;
	}

	/**
	 * Applies the connection parameters and closes the dialog on success.
	 */
	public final void actionPerformed(final ActionEvent ae)
	{
		// Sets connected only when applyParameters accepts the input; on a bad URL the dialog
		// stays open after the error is shown, so the user can correct it.
		if (this.dialog.applyParameters())
		{
			this.dialog.connected = true;
			this.dialog.setVisible(false);
		}
	}
}
