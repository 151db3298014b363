/*
 * Runnable that, when run, finds the target panel's window and the host's parent container, builds
 * a TransferDialog over them and the target with true as its last argument, and disposes of it at
 * once.
 */
package com.velronia.wefmanager.client;

import java.awt.Container;
import java.awt.Window;

import javax.swing.SwingUtilities;

final class DisposeTask implements Runnable {

  
  private BrowserPanel host;
  private final BrowserPanel target;

  DisposeTask(BrowserPanel host, BrowserPanel target) {
    this.host = host;
    this.target = target;
  }
	
	public final void run() {
		Window window = SwingUtilities.getWindowAncestor(target);
		Container container = host.parentContainer;
		BrowserPanel target = this.target;
		if (host.connection != null) {
			host.connection.getBaseUrl(false);
		}
		
		TransferDialog dialog = new TransferDialog(window, container, target, true);
		dialog.dispose();
		return;
	}
}
