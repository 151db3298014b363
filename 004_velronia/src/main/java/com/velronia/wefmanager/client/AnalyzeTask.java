/*
 * Wraps BrowserPanel.prepareDownload as a Runnable, so the download preparation can be handed to
 * any thread or executor.
 */
package com.velronia.wefmanager.client;

/**
 * Collects the selected files and folders for a download, then asks where to save them.
 */
final class AnalyzeTask implements Runnable
{
	private BrowserPanel owner;

	AnalyzeTask(final BrowserPanel owner)
	{
		super();
		this.owner = owner;
	}

	public final void run()
	{
		this.owner.prepareDownload();
	}
}
