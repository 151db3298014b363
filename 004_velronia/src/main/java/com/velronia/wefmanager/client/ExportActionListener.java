/*
 * Action listener that calls the owner's remoteCopy for every action event it receives. It ignores
 * the event details and holds no state besides the owner panel.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * listener that starts a download
 */
final class ExportActionListener implements ActionListener
{
	/** the owner panel */
	private BrowserPanel owner;

	/**
	 * Class constructor.
	 * 
	 * @param owner the owner panel
	 */
	ExportActionListener(final BrowserPanel owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * @param ae
	 *            the generated action event.
	 */
	public final void actionPerformed(final ActionEvent ae)
	{
		this.owner.remoteCopy();
	}
}
