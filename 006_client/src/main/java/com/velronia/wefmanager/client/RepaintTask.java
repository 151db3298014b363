package com.velronia.wefmanager.client;

final class RepaintTask implements Runnable {

	private MainPanel host;		// Host class

	RepaintTask( MainPanel host) {
		this.host = host;
	}
	
	public final void run() {
		host.redraw();
	}
}
