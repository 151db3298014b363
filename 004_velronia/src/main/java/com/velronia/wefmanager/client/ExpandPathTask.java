/*
 * Runnable that carries a tree path captured at construction and passes it to the owner's
 * loadFolder when it runs later.
 */
package com.velronia.wefmanager.client;

import javax.swing.tree.TreePath;

final class ExpandPathTask implements Runnable
{
	/** the owner panel */
	private BrowserPanel owner;

	private final TreePath path;

	ExpandPathTask(final BrowserPanel owner, final TreePath path)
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
		this.owner.loadFolder(this.path);
	}
}
