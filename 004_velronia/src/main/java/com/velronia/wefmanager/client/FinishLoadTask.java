package com.velronia.wefmanager.client;

import com.velronia.utils.MiscUtils;

final class FinishLoadTask implements Runnable
{
	/** the owner panel */
	private RemoteFilePanel owner;

	FinishLoadTask(final RemoteFilePanel owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * Finishes loading and restores the cursor.
	 */
	public final void run()
	{
		this.owner.finishLoad();
		this.owner.updateControls();
		MiscUtils.setWaitCursor(this.owner.parentContainer, false);
	}
}
