/*
 * Button listener that hides the given PublicLinkDialog and leaves its confirmed flag untouched,
 * ending the modal wait.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelListener implements ActionListener {
	
	private PublicLinkDialog dialog;
	
	CancelListener(PublicLinkDialog dialog) {
    	this.dialog = dialog;
    	}
    
    public final void actionPerformed(ActionEvent e) { 
    	dialog.setVisible(false);
    	}
	}
