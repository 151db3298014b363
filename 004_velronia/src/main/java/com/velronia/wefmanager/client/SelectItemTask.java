/*
 * Runnable that passes a name fixed at construction to showMessage on the owner's statusDialog
 * when it runs.
 */
package com.velronia.wefmanager.client;

final class SelectItemTask implements Runnable
{
	/** the owner panel */
	private BrowserPanel owner;

	private final String name;

	SelectItemTask(final BrowserPanel owner, final String name)
	{
		super();
		this.owner = owner;
		this.name = name;
	}

	/**
	 * Sets the path on the status dialog.
	 */
	public final void run()
	{
		this.owner.statusDialog.showMessage(this.name);
	}
}
