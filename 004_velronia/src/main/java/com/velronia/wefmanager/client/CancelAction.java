/*
 * Cancel button handler for an editable HtmlDialog: it nulls result before hiding, so promptFor
 * returns null after a cancel.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelAction implements ActionListener {
	private HtmlDialog dialog = null;
	CancelAction(HtmlDialog dialog) {
		this.dialog = dialog;
	}
	public final void actionPerformed(ActionEvent event) {
		dialog.result = null;
		dialog.setVisible(false);
	}
}
