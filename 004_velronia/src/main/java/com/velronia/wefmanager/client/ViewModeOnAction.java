/*
 * Action listener that calls BrowserPanel.createPublicLink(true); ViewModeOffAction differs only
 * in passing false.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ViewModeOnAction implements ActionListener {
	private BrowserPanel panel = null;
	ViewModeOnAction(BrowserPanel panel) {
		this.panel = panel;
	}
	public final void actionPerformed(ActionEvent event) {
		panel.createPublicLink(true);
	}
}
