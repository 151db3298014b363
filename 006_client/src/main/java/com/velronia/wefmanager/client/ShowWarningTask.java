/*
 * Runnable that shows its message through CommonUtils.showWarning, using the host MainPanel's
 * parent component as owner.
 */
package com.velronia.wefmanager.client;

import com.velronia.common.util.CommonUtils;

final class ShowWarningTask implements Runnable {

	private MainPanel host;		// Host class
	private final String message;

	ShowWarningTask( MainPanel host, String message) {
		this.host = host;
		this.message = message;
	}

	public final void run() {
		CommonUtils.showWarning( host.getParent(), message);
	}

}
