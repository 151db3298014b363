package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.text.BadLocationException;

final class OkListener implements ActionListener {

	private MessageDialog dialog;		// Host class

	OkListener( MessageDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void actionPerformed( ActionEvent e) {
		// the pane holds HTML: the result is its text, without the markup
		try {
			dialog.result = dialog.textPane.getDocument().getText( 0, dialog.textPane.getDocument().getLength()).trim();
		} catch( BadLocationException ex) {
			dialog.result = null;
		}
		dialog.setVisible( false);
	}
}
