package com.velronia.wefmanager.client;

final class LoadListTask implements Runnable {

	private MainPanel host;		// Host class

	LoadListTask( MainPanel host) {
		this.host = host;
	}
	
	public final void run() {
		host.loadList();
	}
}
