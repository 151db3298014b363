/*
 * Runnable that updates the owner's transferDialog with a row index and a selection flag.
 */
package com.velronia.wefmanager.client;

final class SelectRowTask implements Runnable
{
	/** the owner panel */
	private BrowserPanel owner;

	private final int index;
	private final boolean selected;

	SelectRowTask(final BrowserPanel owner, final int index, final boolean selected)
	{
		super();
		this.owner = owner;
		this.index = index;
		this.selected = selected;
	}

	/**
	 * Updates the transfer dialog.
	 */
	public final void run()
	{
		// The index is offset by the pending downloads, so index 2 with 3 pending passes 5.
		this.owner.transferDialog.show(this.index + this.owner.pendingDownloads.size(), this.selected);
	}
}
