/*
 * Runnable that sets the status window count to index plus the current size of host.items. For
 * example, index 3 with 10 items shows 13.
 */
package com.velronia.wefmanager.client;

final class InsertRowTask implements Runnable {

	private MainPanel host;		// Host class
	private final int index;
	private final boolean showUpload;

	InsertRowTask( MainPanel host, int index, boolean showUpload) {
		this.host = host;
		this.index = index;
		this.showUpload = showUpload;

	}
	
	public final void run() {
		// UI component must be manipulated in the Event-Dispatching thread
		host.statusWindow.showCount( index + host.items.size(), showUpload);
	}
}
