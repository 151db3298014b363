/*
 * Runnable that calls downloadSelected with the stored text and flag, then hides transferDialog;
 * an exception from the download skips the hide.
 */
package com.velronia.wefmanager.client;

final class PanelUpdateTask implements Runnable {
	private final String text;
	private final boolean flag;
	private BrowserPanel panel = null;
	PanelUpdateTask(BrowserPanel panel, String text, boolean flag) {
		this.panel = panel;
		this.text = text;
		this.flag = flag;
	}
	public final void run() {
		panel.downloadSelected(text, flag);
		panel.transferDialog.setVisible(false);
	}
}
