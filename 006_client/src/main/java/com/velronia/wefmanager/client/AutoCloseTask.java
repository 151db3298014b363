/*
 * Runnable that waits maxNumSeconds through CommonUtils.sleep, then passes empty text to the
 * dialog's showAsync, which hides the dialog.
 */
package com.velronia.wefmanager.client;

import com.velronia.common.util.CommonUtils;

final class AutoCloseTask implements Runnable {

	private MessageDialog dialog;		// Host class
	private final int maxNumSeconds;

	AutoCloseTask(MessageDialog dialog, int autoCloseInterval) {
		this.dialog = dialog;
		this.maxNumSeconds = autoCloseInterval;
	}
	
	public final void run() {
		CommonUtils.sleep( maxNumSeconds);
		dialog.showAsync("");		
	}
}
