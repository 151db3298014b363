package com.velronia.wefmanager.client;

final class DelayedVisibility implements Runnable {

	private MainPanel host;		// Host class
	private final boolean visible; 
	
	DelayedVisibility( MainPanel host, boolean visible) {
		this.host = host;
		this.visible = visible;
	}

	public final void run() {
		host.updateState( visible);
		host.statusWindow.setVisible( false);	// No longer needed.
	}
}
