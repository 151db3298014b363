package com.velronia.wefmanager.client;

final class ReloadTask implements Runnable
{
	/** the owner panel */
	private RemoteFilePanel owner;

	ReloadTask(final RemoteFilePanel owner)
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
