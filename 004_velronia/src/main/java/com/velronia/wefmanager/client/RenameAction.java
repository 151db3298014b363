/*
 * Action listener that calls BrowserPanel.rename() when fired, ignoring the event's source.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RenameAction implements ActionListener {
	private BrowserPanel panel = null;
	RenameAction(BrowserPanel panel) {
		this.panel = panel;
	}
	public final void actionPerformed(ActionEvent event) {
		panel.rename();
	}
}
