/*
 * Calls the host's refreshFolder when Enter is typed in the watched component; a typed Enter
 * arrives as the newline character, which equals VK_ENTER.
 */
package com.velronia.wefmanager.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class SearchEnterKeyListener extends KeyAdapter {

	private BrowserPanel host;		// Host class

	SearchEnterKeyListener( BrowserPanel host) {
		this.host = host;
	}
	
	@Override
	public final void keyTyped( KeyEvent e) {
		if ( e.getKeyChar() == KeyEvent.VK_ENTER) {
			host.refreshFolder();
		}
	}

}
