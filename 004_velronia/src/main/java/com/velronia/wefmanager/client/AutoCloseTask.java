/*
 * Background task started by HtmlDialog's constructor: it waits through MiscUtils.sleep(seconds),
 * then clears the dialog's text.
 */
package com.velronia.wefmanager.client;

import com.velronia.utils.MiscUtils;

final class AutoCloseTask implements Runnable {
	private HtmlDialog dialog = null;
	private final int seconds;
	AutoCloseTask(HtmlDialog dialog, int seconds) {
		this.dialog = dialog;
		this.seconds = seconds;
	}
	public final void run() {
		MiscUtils.sleep(seconds);
		dialog.updateText("");		
	}
}
