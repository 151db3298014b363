/*
 * Runnable that calls the owner panel's reload when run, keeping no other state.
 */
package com.velronia.wefmanager.client;

final class ReloadTask implements Runnable
{
	/** the owner panel */
	private BrowserPanel owner;

	ReloadTask(final BrowserPanel owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * Reloads the owner panel.
	 */
	public final void run()
	{
		this.owner.reload();
	}
}
