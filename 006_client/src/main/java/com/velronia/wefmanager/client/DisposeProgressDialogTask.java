package com.velronia.wefmanager.client;

import javax.swing.SwingUtilities;

final class DisposeProgressDialogTask implements Runnable {

	private MainPanel host;		// Host class
	private final MainPanel dlg;

	DisposeProgressDialogTask( MainPanel host, MainPanel dlg) {
		this.host = host;
		this.dlg = dlg;
	}

	public final void run() {
		ProgressDialog p = new ProgressDialog( SwingUtilities.getWindowAncestor( dlg), host.contentPanel, dlg, true);
		p.dispose();
	}
}
