/*
 * Runnable that uploads the owner's files with the stored visible flag, and only afterwards hides
 * the transfer dialog, whatever the flag's value.
 */
package com.velronia.wefmanager.client;

final class ViewUpdateTask implements Runnable
{
	/** the owner view object */
	private BrowserPanel owner;

	private final boolean visible;

	ViewUpdateTask(final BrowserPanel owner, final boolean visible)
	{
		super();
		this.owner = owner;
		this.visible = visible;
	}

	/**
	 * Uploads the files and hides the transfer dialog.
	 */
	public final void run()
	{
		this.owner.uploadFiles(this.visible);
		this.owner.transferDialog.setVisible(false);
	}
}
