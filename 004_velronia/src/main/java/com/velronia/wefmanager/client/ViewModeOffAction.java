/*
 * Action listener that calls BrowserPanel.createPublicLink(false); ViewModeOnAction differs only
 * in passing true.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ViewModeOffAction implements ActionListener {
	private BrowserPanel panel = null;
	ViewModeOffAction(BrowserPanel panel) {
		this.panel = panel;
	}
	public final void actionPerformed(ActionEvent event) {
		panel.createPublicLink(false);
	}
}
