/*
 * Mouse listener that dismisses its dialog on any click by passing empty text to showAsync, which
 * ShowTextTask treats as a request to hide.
 */
package com.velronia.wefmanager.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class DismissOnClickListener extends MouseAdapter {

	private MessageDialog dialog;		// Host class

	DismissOnClickListener( MessageDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void mouseClicked( MouseEvent e) {
		dialog.showAsync( "");	// This will dismiss the dialog.
	}
}
