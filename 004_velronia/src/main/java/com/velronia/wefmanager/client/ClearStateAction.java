package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClearStateAction implements ActionListener {
	private RemoteFilePanel panel = null;
	ClearStateAction(RemoteFilePanel panel) {
		this.panel = panel;
	}
	public final void actionPerformed(ActionEvent event) {
		// Runs on a new thread so the event thread is not held while the state is cleared.
		ClearStateTask task = new ClearStateTask(panel);
		new Thread(task).start();
	}
}
