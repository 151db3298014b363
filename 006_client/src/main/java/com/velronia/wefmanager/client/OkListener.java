/*
 * Stores the text pane's current content as the dialog's result, then hides the dialog, which lets
 * a blocked ask call return that value.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OkListener implements ActionListener {

	private MessageDialog dialog;		// Host class

	OkListener( MessageDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void actionPerformed( ActionEvent e) {
		dialog.result = dialog.textPane.getText();
		dialog.setVisible( false);
	}
}
