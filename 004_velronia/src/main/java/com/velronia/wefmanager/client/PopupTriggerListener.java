/*
 * Mouse listener that opens the owner's popupMenu on clicks.
 */
package com.velronia.wefmanager.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** activates the popup. */
final class PopupTriggerListener extends MouseAdapter
{
	/** the parent remote file panel class */
	private BrowserPanel owner;

	/**
	 * Class constructor.
	 * 
	 * @param owner the parent remote file panel class
	 */
	PopupTriggerListener(final BrowserPanel owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * Shows the popup menu on a middle or right button click.
	 * 
	 * @param me the event object.
	 */
	public final void mouseClicked(final MouseEvent me)
	{
		final int btn = me.getButton();
		// BUTTON2 and BUTTON3 are the middle and right buttons; the menu opens at the click point
		// in the clicked component's coordinates, while left clicks do nothing here.
		if (btn == MouseEvent.BUTTON2 || btn == MouseEvent.BUTTON3)
		{
			this.owner.popupMenu.show(me.getComponent(), me.getX(), me.getY());
		}
	}
}
