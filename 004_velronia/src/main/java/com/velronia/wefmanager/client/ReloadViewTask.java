/*
 * Runnable with the same effect as RefreshViewTask: it calls the owner panel's refreshUi when run.
 */
package com.velronia.wefmanager.client;

final class ReloadViewTask implements Runnable
{
	/** the owner object */
	private BrowserPanel owner;

	ReloadViewTask(final BrowserPanel owner)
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
