/*
 * Runnable that calls the owner panel's refreshUi when run, so that refresh can be queued.
 */
package com.velronia.wefmanager.client;

final class RefreshViewTask implements Runnable
{
	/** the owner panel */
	private BrowserPanel owner;

	RefreshViewTask(final BrowserPanel owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * Refreshes the user interface of the owner panel.
	 */
	public final void run()
	{
		this.owner.refreshUi();
	}
}
