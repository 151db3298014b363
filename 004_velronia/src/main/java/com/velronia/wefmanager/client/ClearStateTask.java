package com.velronia.wefmanager.client;

final class ClearStateTask implements Runnable
{
	/** the owner panel */
	private RemoteFilePanel owner;

	ClearStateTask(final RemoteFilePanel owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * Resets the owner panel.
	 */
	public final void run()
	{
		this.owner.reset();
	}
}
