/*
 * Runs the host's uploadFiles with the stored flag, then hides the host's transferDialog once that
 * call has returned.
 */
package com.velronia.wefmanager.client;

final class DelayedVisibility implements Runnable {

	private BrowserPanel host;		// Host class
	private final boolean visible; 
	
	DelayedVisibility( BrowserPanel host, boolean visible) {
		this.host = host;
		this.visible = visible;
	}

	public final void run() {
		host.uploadFiles( visible);
		host.transferDialog.setVisible( false);	// No longer needed.
	}
}
