/*
 * Key listener with the same effect as EnterConfirmKeyListener: typing Enter, delivered to
 * keyTyped as '\n', calls the owner's refreshFolder, and other characters are ignored.
 */
package com.velronia.wefmanager.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Refreshes the folder when Enter is typed.
 */
final class EnterSubmitKeyListener extends KeyAdapter
{
	/** the owner view object */
	private BrowserPanel owner;

	/**
	 * Class constructor.
	 * 
	 * @param owner the owner view object
	 */
	EnterSubmitKeyListener(final BrowserPanel owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * Refreshes the folder when Enter is typed.
	 */
	public final void keyTyped(final KeyEvent ke)
	{
		if (ke.getKeyChar() == '\n')
		{
			this.owner.refreshFolder();
		}
	}
}
