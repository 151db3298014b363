/*
 * Runnable that calls the host BrowserPanel's refreshUi method when run.
 */
package com.velronia.wefmanager.client;

final class RepaintTask implements Runnable {

	private BrowserPanel host;		// Host class

	RepaintTask( BrowserPanel host) {
		this.host = host;
	}
	
	public final void run() {
		host.refreshUi();
	}
}
