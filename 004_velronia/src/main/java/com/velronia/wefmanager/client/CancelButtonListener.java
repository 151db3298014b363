/*
 * Hides the share-link dialog on Cancel and leaves its confirmed flag unset, so showDialog returns
 * null.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelButtonListener implements ActionListener {

	private ShareLinkDialog dialog;

	CancelButtonListener(ShareLinkDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent evt) {		
		dialog.setVisible(false);
	}
}
