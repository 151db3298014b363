/*
 * Key listener on the user ID field that re-evaluates the Connect button after each key release,
 * so clearing the field disables Connect at once. Other key events are ignored.
 */
package com.velronia.wefmanager.client;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

final class UserIdKeyListener implements KeyListener
{
	/** the connection dialog */
	private ConnectionDialog dialog;

	/**
	 * Class constructor.
	 * 
	 * @param dialog the connection dialog
	 */
	UserIdKeyListener(final ConnectionDialog dialog)
	{
		super();
		this.dialog = dialog;
	}

	public final void keyPressed(final KeyEvent ke)
	{}

	public final void keyReleased(final KeyEvent ke)
	{
		this.dialog.updateConnectButton();
	}

	public final void keyTyped(final KeyEvent ke)
	{}
}
