/*
 * Action listener that hands each event straight to BrowserPanel.delete() on the thread delivering
 * it.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DeleteAction implements ActionListener {
	private BrowserPanel panel = null;
	DeleteAction(BrowserPanel panel) {
		this.panel = panel;
	}
	public final void actionPerformed(ActionEvent event) {
		panel.delete();
	}
}
