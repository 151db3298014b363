/*
 * Shows the host's popup menu at the click point when the middle or right mouse button is clicked;
 * a left click does nothing here.
 */
package com.velronia.wefmanager.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PopupTriggerListener extends MouseAdapter {

	private MainPanel host;		// Host class

	PopupTriggerListener( MainPanel host) {
		this.host = host;
	}
	
	@Override
	public final void mouseClicked( MouseEvent e) {

		if( e.getButton() == MouseEvent.BUTTON2  || e.getButton() == MouseEvent.BUTTON3) {		
			host.popupMenu.show( e.getComponent(), e.getX(), e.getY());
		}	
	}
}
