/*
 * Runnable that shows a fixed message through MiscUtils.showMessage, with the owner panel's parent
 * as the parent component. It is the non-error counterpart of ShowMessageTask.
 */
package com.velronia.wefmanager.client;

import com.velronia.utils.MiscUtils;

final class ShowWarningTask implements Runnable
{
	/** the owner panel */
	private BrowserPanel owner;

	private final String message;

	ShowWarningTask(final BrowserPanel owner, final String message)
	{
		super();
		this.owner = owner;
		this.message = message;
	}

	/**
	 * Shows the message.
	 */
	public final void run()
	{
		MiscUtils.showMessage(this.owner.getParent(), this.message);
	}
}
