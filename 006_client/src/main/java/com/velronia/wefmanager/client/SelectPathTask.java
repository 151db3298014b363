/*
 * Runnable that loads the tree path fixed at construction through the host BrowserPanel's
 * loadFolder.
 */
package com.velronia.wefmanager.client;

import javax.swing.tree.TreePath;

final class SelectPathTask implements Runnable {

	private BrowserPanel host;		// Host class
	private final TreePath path;

	SelectPathTask( BrowserPanel host, TreePath path) {
		this.host = host;
		this.path = path;
	}

	public final void run() {
		host.loadFolder( path);
	}
}
