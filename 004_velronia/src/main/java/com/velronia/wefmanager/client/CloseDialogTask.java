/*
 * Runnable that clears the owner's busy flag through its ViewCallback, then builds a
 * TransferDialog and disposes it at once. The dialog is built for the window that holds findPanel.
 * The owner supplies the parent container and the callback, and findPanel is also passed on as a
 * dialog argument.
 */
package com.velronia.wefmanager.client;

import java.awt.Container;
import java.awt.Window;

import javax.swing.SwingUtilities;

final class CloseDialogTask implements Runnable
{
	/** the owner panel, used for accessing parentContainer and viewCallback */
	private BrowserPanel owner;

	/** the panel */
	private final BrowserPanel findPanel;

	/**
	 * Class constructor.
	 * 
	 * @param owner the owner panel
	 * @param findPanel the panel whose window ancestor is used
	 */
	CloseDialogTask(final BrowserPanel owner, final BrowserPanel findPanel)
	{
		super();
		this.owner = owner;
		this.findPanel = findPanel;
	}

	/**
	 * Clears the busy state, then creates the transfer dialog and disposes it.
	 */
	public final void run()
	{
		final Window window = SwingUtilities.getWindowAncestor(this.findPanel);
		final Container parentContainer = this.owner.parentContainer;

		// The callback is optional, and a null one is simply skipped.
		if (this.owner.viewCallback != null)
			this.owner.viewCallback.setBusy(false);

		final TransferDialog browser = new TransferDialog(window, parentContainer, this.findPanel, true);
		browser.dispose();
	}
}
