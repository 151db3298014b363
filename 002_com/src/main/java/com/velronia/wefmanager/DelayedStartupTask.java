/*
 * Waits twenty seconds using CommonUtils.sleep, then starts the EmbeddedSmtpServer listeners; the
 * Ignition argument is ignored.
 */
package com.velronia.wefmanager;

import com.velronia.commons.util.CommonUtils;
import com.velronia.wefmanager.filechange.EmbeddedSmtpServer;

final class DelayedStartupTask implements Runnable {
	DelayedStartupTask(Ignition ignition) {}

	public final void run() {
	    CommonUtils.sleep(20000);
	    EmbeddedSmtpServer.getInstance().startListeners();
	}
}
