package com.velronia.wefmanager.client;

import javax.swing.tree.TreePath;

final class ExpandPathTask implements Runnable
{
	/** the owner panel */
	private RemoteFilePanel owner;

	private final TreePath path;

	ExpandPathTask(final RemoteFilePanel owner, final TreePath path)
	{
		super();
		this.owner = owner;
		this.path = path;
	}

	/**
	 * Expands the path.
	 */
	public final void run()
	{
		this.owner.expandPath(this.path);
	}
}
