/*
 * Clears a search: empties resultsNode when it exists, then browses the host's current path again
 * with both search strings empty.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClearSearchListener implements ActionListener {

	private MainPanel host;		// Host class

	ClearSearchListener( MainPanel host) {
		this.host = host;
	}
	
	public final void actionPerformed( ActionEvent e) {
		if( host.resultsNode != null) {
			host.resultsNode.removeAllChildren();
		}
		host.browse( host.getCurrentPath(), "", "");
	}
}
