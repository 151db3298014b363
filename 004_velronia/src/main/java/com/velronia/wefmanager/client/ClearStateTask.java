/*
 * Runnable wrapper that calls quickEdit on the owner BrowserPanel, so that call can be queued and
 * run later.
 */
package com.velronia.wefmanager.client;

final class ClearStateTask implements Runnable
{
	/** the owner panel */
	private BrowserPanel owner;

	ClearStateTask(final BrowserPanel owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * Resets the owner panel.
	 */
	public final void run()
	{
		this.owner.quickEdit();
	}
}
