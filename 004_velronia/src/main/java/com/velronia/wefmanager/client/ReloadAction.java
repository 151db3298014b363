/*
 * Action listener that calls BrowserPanel.extractZip() when fired, on the thread delivering the
 * event.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ReloadAction implements ActionListener {
	private BrowserPanel panel = null;
	ReloadAction(BrowserPanel panel) {
		this.panel = panel;
	}
	public final void actionPerformed(ActionEvent event) {
		panel.extractZip();
	}
}
