/*
 * Sets up the applet on the event dispatch thread, since SynaManApplet.init runs it through
 * invokeAndWait. It fills the applet's connection with a server URL, the "sid" parameter as user
 * id and a time-based password, then adds a BrowserPanel and loads its first listing.
 */
package com.velronia.wefmanager.client;

import java.awt.Container;
import java.net.MalformedURLException;
import java.net.URL;

final class AppletInitTask implements Runnable {
	private SynaManApplet applet = null;
	private final Container container;
	
	AppletInitTask(SynaManApplet applet, final Container container) {
		super();
		this.applet = applet;
		this.container = container;
	}
	
	public final void run() {
		try {
			URL codeBase = applet.getCodeBase();
			// Any scheme starting with "http", ignoring case, matches, so https does too; a null
			// or non-http code base falls to the local default.
			if (codeBase != null && codeBase.getProtocol().toLowerCase().startsWith("http")) {
				// Happens if serving applet over HTTP protocol
				applet.connection.setServerUrl(codeBase);
			}else {
				// Choose default
				applet.connection.setServerUrl(new URL("http://localhost:6060"));
			}
		}catch (MalformedURLException ex) {
			// Default cannot be malformed
		}
		String thisSid = applet.getParameter("sid");
		if (thisSid == null || thisSid.trim().length() == 0) {
			System.out.println("Authentication incomplete");
		}
		applet.connection.setUserId(thisSid);
		applet.connection.setPassword(System.currentTimeMillis() + "");
		applet.clientPanel = new BrowserPanel(container, false);
		applet.clientPanel.initialize(applet.connection, false);
		applet.add(applet.clientPanel);
		applet.clientPanel.refreshListing();
	}
}
