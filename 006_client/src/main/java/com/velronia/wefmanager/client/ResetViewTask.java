/*
 * Resets the view, rebuilds the tree, and only then clears the busy state on contentPanel, so the
 * panel stays busy until both steps have finished.
 */
package com.velronia.wefmanager.client;

import com.velronia.common.util.CommonUtils;

final class ResetViewTask implements Runnable {

	private MainPanel host;		// Host class

	ResetViewTask( MainPanel host) {
		this.host = host;
	}
	
	public final void run() {
		
		// UI component must be manipulated in the Event-Dispatching thread
		host.resetView();
		host.rebuildTree();
		
		CommonUtils.setBusy( host.contentPanel, false);

	}
}
