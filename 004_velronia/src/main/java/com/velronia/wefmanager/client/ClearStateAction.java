/*
 * Runs ClearStateTask for the panel on a new thread, so the work happens off the event thread and
 * the listener returns at once.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClearStateAction implements ActionListener {
	private BrowserPanel panel = null;
	ClearStateAction(BrowserPanel panel) {
		this.panel = panel;
	}
	public final void actionPerformed(ActionEvent event) {
		ClearStateTask task = new ClearStateTask(panel);
		new Thread(task).start();
	}
}
