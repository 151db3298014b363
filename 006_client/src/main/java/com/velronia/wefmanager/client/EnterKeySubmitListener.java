package com.velronia.wefmanager.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class EnterKeySubmitListener extends KeyAdapter {

	private MainPanel host;		// Host class

	EnterKeySubmitListener( MainPanel host) {
		this.host = host;
	}
	
	@Override
	public final void keyTyped( KeyEvent e) {
		if ( e.getKeyChar() == KeyEvent.VK_ENTER) {
			host.submit();
		}
	}

}
