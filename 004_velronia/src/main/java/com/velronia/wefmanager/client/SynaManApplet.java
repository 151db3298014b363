/*
 * Applet entry point: init sets the system look and feel, then builds the UI synchronously on the
 * event dispatch thread through AppletInitTask, which fills connection and clientPanel. The
 * applet's start and stop calls start file monitoring and clean old files through the shared
 * FileMonitor.
 */
package com.velronia.wefmanager.client;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class SynaManApplet extends JApplet {
	BrowserPanel clientPanel;
	ConnectionCredentials connection = new ConnectionCredentials();

	public void init() {
		try {
			String lafName = null;
			lafName = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(lafName);
		}catch (Exception ex) {
			System.err.println("Cannot install look and feel on this platform:" + ex.getMessage());
		}
		SynaManApplet thisApplet = this;
		try {
			SwingUtilities.invokeAndWait(new AppletInitTask(this, thisApplet));
		}catch (Exception ex) {
			System.err.println("Error loading applet. " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	public void start() {
		FileMonitor.getInstance(null).startMonitoring();
	}
	public void stop() {
		FileMonitor.getInstance(null).cleanOldFiles(false);
	}
}
