/*
 * A Runnable that calls updateUI on the owner's folderTree and then on its fileTable, the two
 * BrowserPanel fields it reads.
 */
package com.velronia.wefmanager.client;

/**
 * Repaints the folder tree and the file table on the event thread.
 */
final class UpdateUiTask implements Runnable
{
	private BrowserPanel owner;

	UpdateUiTask(final BrowserPanel owner)
	{
		super();
		this.owner = owner;
	}

	public final void run()
	{
		this.owner.folderTree.updateUI();
		this.owner.fileTable.updateUI();
	}
}
