/*
 * Shows or hides the dialog depending on the text. Null or whitespace-only text, such as "  ",
 * hides it; anything else replaces the pane content and shows the dialog.
 */
package com.velronia.wefmanager.client;

final class ShowTextTask implements Runnable {

	private MessageDialog dialog;		// Host class
	private final String text;

	ShowTextTask( MessageDialog dialog, String text) {
		this.dialog = dialog;
		this.text = text;
	}

	public final void run() {
		if( text == null || text.trim().length() == 0) {
			dialog.setVisible( false);
		} else {
			dialog.textPane.setText( text);
			dialog.setVisible( true);
		}
	}
}
