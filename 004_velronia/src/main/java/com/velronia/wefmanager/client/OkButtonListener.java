/*
 * Marks the share-link dialog as confirmed and hides it when Ok is pressed.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OkButtonListener implements ActionListener {

	private ShareLinkDialog dialog;

	OkButtonListener(ShareLinkDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent evt) {		
		// Must be set before hiding, because hiding ends the modal wait in showDialog, which then
		// reads this flag.
		dialog.confirmed = true;
		dialog.setVisible(false);
	}
}
