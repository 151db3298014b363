package com.velronia.wefmanager.client;

final class SetLabelTask implements Runnable {

	private MainPanel host;		// Host class
	private final String text;

	SetLabelTask( MainPanel host, String text) {
		this.host = host;
		this.text = text;
	}
	
	public final void run() {
		host.statusBar.showText( text);
	}
}
