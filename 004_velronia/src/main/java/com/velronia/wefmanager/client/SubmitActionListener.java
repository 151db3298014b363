/*
 * Action listener that calls the owner's refreshFolder on any action event. It does for action
 * events what EnterSubmitKeyListener does for a typed Enter.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Refreshes the folder of the owner panel.
 */
final class SubmitActionListener implements ActionListener
{
	/** the owner remote panel object */
	private BrowserPanel owner;

	/**
	 * Class constructor.
	 * 
	 * @param owner
	 */
	SubmitActionListener(final BrowserPanel owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * @param ae the event object.
	 */
	public final void actionPerformed(final ActionEvent ae)
	{
		this.owner.refreshFolder();
	}
}
