/*
 * Runnable that builds a TransferDialog owned by dlg's window, passing the host's parentContainer
 * and dlg, and disposes it as soon as it is constructed.
 */
package com.velronia.wefmanager.client;

import javax.swing.SwingUtilities;

final class DisposeProgressDialogTask implements Runnable {

	private BrowserPanel host;		// Host class
	private final BrowserPanel dlg;

	DisposeProgressDialogTask( BrowserPanel host, BrowserPanel dlg) {
		this.host = host;
		this.dlg = dlg;
	}

	public final void run() {
		TransferDialog p = new TransferDialog( SwingUtilities.getWindowAncestor( dlg), host.parentContainer, dlg, true);
		p.dispose();
	}
}
