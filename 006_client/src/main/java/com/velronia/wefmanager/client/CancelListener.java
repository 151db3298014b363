/*
 * Marks the host dialog as cancelled by clearing result to null, then hides it, so a blocked ask
 * call returns null.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelListener implements ActionListener {

	private MessageDialog dialog;		// Host class

	CancelListener( MessageDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void actionPerformed( ActionEvent e) {
		dialog.result = null;
		dialog.setVisible( false);
	}
}
