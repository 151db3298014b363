/*
 * Runnable that calls the host MainPanel's initTree and holds no state other than the host.
 */
package com.velronia.wefmanager.client;

final class ResetTreeTask implements Runnable {

	private MainPanel host;		// Host class

	ResetTreeTask( MainPanel host) {
		this.host = host;
	}
	
	public final void run() {
		
		// UI component must be manipulated in the Event-Dispatching thread
		host.initTree();

	}
}
