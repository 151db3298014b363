/*
 * Action listener that calls the owner panel's editNote for every action event, ignoring the
 * event's source and command.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RunCommandListener implements ActionListener
{
	private BrowserPanel owner;

	RunCommandListener(final BrowserPanel owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * Invokes editNote() on the owner.
	 * 
	 * @param ae the event object.
	 */
	public final void actionPerformed(final ActionEvent ae)
	{
		this.owner.editNote();
	}
}
