/*
 * Runnable that ends a load on the owner panel: it expands the selected files, opens the upload
 * dialog, and only then restores the normal cursor on parentContainer.
 */
package com.velronia.wefmanager.client;

import com.velronia.utils.MiscUtils;

final class FinishLoadTask implements Runnable
{
	/** the owner panel */
	private BrowserPanel owner;

	FinishLoadTask(final BrowserPanel owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * Finishes loading and restores the cursor.
	 */
	public final void run()
	{
		this.owner.expandSelectedFiles();
		this.owner.openUploadDialog();
		MiscUtils.setWaitCursor(this.owner.parentContainer, false);
	}
}
