package com.velronia.wefmanager.client;

final class RedrawTask implements Runnable {

	private MainPanel host;		// Host class

	RedrawTask( MainPanel host) {
		this.host = host;
	}
	
	public final void run() {
		// UI component must be manipulated in the Event-Dispatching thread
		host.redraw();
	}
}
