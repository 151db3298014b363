/*
 * Action listener that calls BrowserPanel.chooseUploadFiles() when fired; the event is not
 * inspected.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RefreshAction implements ActionListener {
	private BrowserPanel panel = null;
	RefreshAction(BrowserPanel panel) {
		this.panel = panel;
	}
	public final void actionPerformed(ActionEvent event) {
		panel.chooseUploadFiles();
	}
}
