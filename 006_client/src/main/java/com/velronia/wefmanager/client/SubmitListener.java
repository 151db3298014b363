/*
 * Forwards any action event to the host BrowserPanel's refreshFolder method and does not read the
 * event's details.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SubmitListener implements ActionListener {

	private BrowserPanel host;		// Host class

	SubmitListener( BrowserPanel host) {
		this.host = host;
	}
	
	public final void actionPerformed( ActionEvent e) {
		host.refreshFolder();
	}
}
