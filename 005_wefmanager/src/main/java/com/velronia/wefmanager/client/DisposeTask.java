package com.velronia.wefmanager.client;

import java.awt.Container;
import java.awt.Window;

import javax.swing.SwingUtilities;

final class DisposeTask implements Runnable {

  
  private MainPanel host;
  private final MainPanel target;

  DisposeTask(MainPanel host, MainPanel target) {
    this.host = host;
    this.target = target;
  }
	
	public final void run() {
		Window window = SwingUtilities.getWindowAncestor(target);
		Container container = host.container;
		MainPanel target = this.target;
		if (host.serverSettings != null) {
			host.serverSettings.getBaseUrl(false);
		}
		
		ProgressDialog dialog = new ProgressDialog(window, container, target, true);
		dialog.dispose();
		return;
	}
}
