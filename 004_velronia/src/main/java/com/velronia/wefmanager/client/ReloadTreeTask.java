/*
 * Runnable that rebuilds the owner panel in a fixed order: tree renderer and icons first, then the
 * folder list and settings, then the folder selection and usage tips.
 */
package com.velronia.wefmanager.client;

final class ReloadTreeTask implements Runnable
{
	/** the owner panel */
	private BrowserPanel owner;

	ReloadTreeTask(final BrowserPanel owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * Rebuilds the panels and the menu.
	 */
	public final void run()
	{
		this.owner.installTreeRenderer();
		this.owner.loadIcons();
		this.owner.loadAvailableFolders();
		this.owner.loadSettings();

		// Selects the first folder only when the combo has entries.
		if (this.owner.folderCombo.getModel().getSize() > 0)
			this.owner.folderCombo.setSelectedIndex(0);

		this.owner.showUsageTips();
	}
}
