/*
 * Action listener that resets the owner's folder tree.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Clears the folder tree and reloads it for the selected folder.
 */
final class TreeResetListener implements ActionListener
{
	/** the remote panel object */
	private BrowserPanel owner;

	/**
	 * Class constructor.
	 * 
	 * @param owner
	 */
	TreeResetListener(final BrowserPanel owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * Removes all children of the root node, if any, and loads the tree for the selected folder.
	 * 
	 * @param ae the event object.
	 */
	public final void actionPerformed(final ActionEvent ae)
	{
		// rootNode may be null, and then clearing is skipped; the reload still runs for the folder
		// from selectedFolder, with two empty strings and false.
		if (this.owner.rootNode != null)
			this.owner.rootNode.removeAllChildren();

		this.owner.reloadFileList(this.owner.selectedFolder(), "", "", false);
	}
}
