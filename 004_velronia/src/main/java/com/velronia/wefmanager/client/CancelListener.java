/*
 * Action listener for the Cancel button of the connection dialog. It only hides the dialog and
 * never touches the connected flag, so a cancelled showDialog returns whatever that flag held.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelListener implements ActionListener
{
	/** the connection dialog */
	private ConnectionDialog dialog;

	/**
	 * Class constructor.
	 * 
	 * @param dialog the connection dialog
	 */
	CancelListener(final ConnectionDialog dialog)
	{
		super();
		this.dialog = dialog;
	}

	/**
	 * Hides the dialog without applying the parameters.
	 */
	public final void actionPerformed(final ActionEvent ae)
	{
		this.dialog.setVisible(false);
	}
}
