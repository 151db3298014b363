/*
 * Ok button handler: it stores the pane's text, HTML markup because the content type is text/html,
 * as result, then hides the dialog.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OkAction implements ActionListener {
	private HtmlDialog dialog = null;
	OkAction(HtmlDialog dialog) {
		this.dialog = dialog;
	}
	public final void actionPerformed(ActionEvent event) {
		dialog.result = dialog.textPane.getText();
		dialog.setVisible(false);
	}
}
