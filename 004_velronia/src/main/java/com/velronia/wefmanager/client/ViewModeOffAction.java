package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ViewModeOffAction implements ActionListener {
	private RemoteFilePanel panel = null;
	ViewModeOffAction(RemoteFilePanel panel) {
		this.panel = panel;
	}
	/**
	 * Always passes false; ViewModeOnAction is its counterpart and passes true.
	 */
	public final void actionPerformed(ActionEvent event) {
		panel.setViewMode(false);
	}
}
