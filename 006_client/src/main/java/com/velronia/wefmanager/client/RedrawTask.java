/*
 * Runnable that calls the host BrowserPanel's refreshUi, the same action that RepaintTask
 * performs.
 */
package com.velronia.wefmanager.client;

final class RedrawTask implements Runnable {

	private BrowserPanel host;		// Host class

	RedrawTask( BrowserPanel host) {
		this.host = host;
	}
	
	public final void run() {
		// UI component must be manipulated in the Event-Dispatching thread
		host.refreshUi();
	}
}
