/*
 * Popup menu listener that does work only just before the menu appears: it calls the owner's
 * updateMenuState so the item states match the panel at that moment. Cancel and hide events are
 * ignored, so nothing is reset when the menu closes.
 */
package com.velronia.wefmanager.client;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Listens to the popup menu before it becomes visible and updates the state of its items accordingly.
 */
final class PopupVisibleListener implements PopupMenuListener
{
	/** the remote panel object */
	private BrowserPanel owner;

	/**
	 * Class constructor.
	 * 
	 * @param owner
	 */
	PopupVisibleListener(final BrowserPanel owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * We ignore this method.
	 * 
	 * @param pme the event object.
	 */
	public final void popupMenuCanceled(final PopupMenuEvent pme)
	{}

	/**
	 * We ignore this method.
	 * 
	 * @param pme the event object.
	 */
	public final void popupMenuWillBecomeInvisible(final PopupMenuEvent pme)
	{}

	/**
	 * Fired when popup menu is about to be visible. We update the state of popup items accordingly using
	 * updateMenuState()
	 * 
	 * @param pme the event object.
	 */
	public final void popupMenuWillBecomeVisible(final PopupMenuEvent pme)
	{
		// Runs on every opening, before the menu shows, so the items are refreshed each time.
		this.owner.updateMenuState();
	}
}
