/*
 * Exit menu handler: it calls SynaManClientApp.exitApplication(), which cleans old files and then
 * ends the JVM with status 0.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExitAction implements ActionListener {
	private SynaManClientApp app = null;
	ExitAction(SynaManClientApp app) {
		super();
		this.app = app;
	}
	public final void actionPerformed(ActionEvent event) {
		SynaManClientApp.exitApplication();
	}
}
