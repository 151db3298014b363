/*
 * Action listener that calls BrowserPanel.remotePaste() when fired, without looking at the event
 * details.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HideAction implements ActionListener {
	private BrowserPanel panel = null;
	HideAction(BrowserPanel panel) {
		this.panel = panel;
	}
	public final void actionPerformed(ActionEvent event) {
		panel.remotePaste();
	}
}
