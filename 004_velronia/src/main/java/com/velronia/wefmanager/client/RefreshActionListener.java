/*
 * Action listener that calls the owner panel's newFolder for every action event it receives,
 * ignoring the event itself.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** listener that refreshes the owner panel */
final class RefreshActionListener implements ActionListener
{
	/**
	 * Panel that receives the newFolder call.
	 */
	private BrowserPanel owner;

	/**
	 * Class constructor.
	 * 
	 * @param owner the owner panel
	 */
	RefreshActionListener(final BrowserPanel owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * @param ae
	 *            the AWT generated action event.
	 */
	public final void actionPerformed(final ActionEvent ae)
	{
		this.owner.newFolder();
	}
}
