/*
 * Forwards any action event to the host MainPanel's disconnect method and does not read the
 * event's details.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DisconnectListener implements ActionListener {

	private MainPanel host;		// Host class

	DisconnectListener( MainPanel host) {
		this.host = host;
	}
	
	public final void actionPerformed( ActionEvent e) {
		host.disconnect();
	}
}
