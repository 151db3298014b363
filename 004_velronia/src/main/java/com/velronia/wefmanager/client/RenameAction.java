package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RenameAction implements ActionListener {
	private RemoteFilePanel panel = null;
	RenameAction(RemoteFilePanel panel) {
		this.panel = panel;
	}
	/**
	 * Acts on the panel's current selection; the event itself is ignored.
	 */
	public final void actionPerformed(ActionEvent event) {
		panel.renameSelected();
	}
}
