/*
 * Action listener that calls BrowserPanel.analyzeFiles() when fired, on the thread delivering the
 * event.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SubmitAction implements ActionListener {
	private BrowserPanel panel = null;
	SubmitAction(BrowserPanel panel) {
		this.panel = panel;
	}
	public final void actionPerformed(ActionEvent event) {
		panel.analyzeFiles();
	}
}
