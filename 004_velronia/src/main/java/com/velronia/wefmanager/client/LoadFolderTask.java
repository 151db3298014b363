/*
 * Runnable that stores a folder name, a recursive flag and a timeout at construction. When run, it
 * hands all three unchanged to the owner's viewNote.
 */
package com.velronia.wefmanager.client;

final class LoadFolderTask implements Runnable
{
	/** the owner panel */
	private BrowserPanel owner;

	private final String folder;
	private final boolean recursive;
	private final long timeout;

	LoadFolderTask(final BrowserPanel owner, final String folder, final boolean recursive, final long timeout)
	{
		super();
		this.owner = owner;
		this.folder = folder;
		this.recursive = recursive;
		this.timeout = timeout;
	}

	/**
	 * Loads the folder.
	 */
	public final void run()
	{
		this.owner.viewNote(this.folder, this.recursive, this.timeout);
	}
}
