/*
 * Runnable that shows a fixed message as an error through MiscUtils.showError, with the owner
 * panel's parent as the parent component.
 */
package com.velronia.wefmanager.client;

import com.velronia.utils.MiscUtils;

final class ShowMessageTask implements Runnable
{
	/** the owner panel */
	private BrowserPanel owner;

	private final String message;

	ShowMessageTask(final BrowserPanel owner, final String message)
	{
		super();
		this.owner = owner;
		this.message = message;
	}

	/**
	 * Shows the message as an error.
	 */
	public final void run()
	{
		MiscUtils.showError(this.owner.getParent(), this.message);
	}
}
