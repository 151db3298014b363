/*
 * Runnable that pauses through MiscUtils.sleep(3000), then opens a click-dismissable MessageDialog
 * over the anchor panel's window with auto-close interval 5000 and shows the given text.
 */
package com.velronia.wefmanager.client;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.velronia.utils.MiscUtils;

final class DelayedMessageTask implements Runnable {

	private final JPanel anchor;
	private final String text;

	DelayedMessageTask( BrowserPanel host, JPanel anchor, String text) {
		this.anchor = anchor;
		this.text = text;
	}
	
	public final void run() {
		MiscUtils.sleep( 3000);
		MessageDialog dialog = new MessageDialog( SwingUtilities.getWindowAncestor( anchor), true, 5000);
		dialog.showAsync( text);

	}
}
