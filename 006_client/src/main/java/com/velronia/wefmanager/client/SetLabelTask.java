/*
 * Runnable that shows its text in the host BrowserPanel's statusDialog through showMessage.
 */
package com.velronia.wefmanager.client;

final class SetLabelTask implements Runnable {

	private BrowserPanel host;		// Host class
	private final String text;

	SetLabelTask( BrowserPanel host, String text) {
		this.host = host;
		this.text = text;
	}
	
	public final void run() {
		host.statusDialog.showMessage( text);
	}
}
