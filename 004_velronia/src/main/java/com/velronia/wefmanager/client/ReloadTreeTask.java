package com.velronia.wefmanager.client;

final class ReloadTreeTask implements Runnable
{
	/** the owner panel */
	private RemoteFilePanel owner;

	ReloadTreeTask(final RemoteFilePanel owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * Rebuilds the panels and the menu.
	 */
	public final void run()
	{
		this.owner.clearLeftHandPanel();
		this.owner.loadIcons();
		this.owner.addLeftHandPanels();
		this.owner.addRightHandPanels();

		if (this.owner.folderCombo.getModel().getSize() > 0)
			this.owner.folderCombo.setSelectedIndex(0);

		this.owner.buildMenu();
	}
}
