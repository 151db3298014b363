/*
 * Mouse listener on read-only HtmlDialogs: any click in the text pane clears the dialog text
 * through updateText("").
 */
package com.velronia.wefmanager.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class DialogCloseListener extends MouseAdapter {
	private HtmlDialog dialog = null;
	DialogCloseListener(HtmlDialog dialog) {
		super();
		this.dialog = dialog;
	}
	public final void mouseClicked(MouseEvent event) {
		dialog.updateText("");
	}
}
