/*
 * Runnable that calls the host BrowserPanel's reload method when run.
 */
package com.velronia.wefmanager.client;

final class LoadListTask implements Runnable {

	private BrowserPanel host;		// Host class

	LoadListTask( BrowserPanel host) {
		this.host = host;
	}
	
	public final void run() {
		host.reload();
	}
}
