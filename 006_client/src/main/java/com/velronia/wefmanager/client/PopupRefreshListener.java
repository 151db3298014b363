/*
 * Popup menu listener that calls the host's updateMenuState just before the menu appears, so the
 * menu is updated each time it opens; cancel and hide events are ignored.
 */
package com.velronia.wefmanager.client;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

final class PopupRefreshListener implements PopupMenuListener {

	private BrowserPanel host;		// Host class

	PopupRefreshListener( BrowserPanel host) {
		this.host = host;
	}
	
	public final void popupMenuCanceled( PopupMenuEvent e) { }
	public final void popupMenuWillBecomeInvisible( PopupMenuEvent e) { }
	public final void popupMenuWillBecomeVisible( PopupMenuEvent e) {
		host.updateMenuState();
	}
}
