/*
 * Button listener that sets the given dialog's confirmed flag and then hides it, which ends its
 * modal wait.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OkListener implements ActionListener {
	
	private PublicLinkDialog dialog;
	
	OkListener(PublicLinkDialog dialog) {
    	this.dialog = dialog;
    	}
    
    public final void actionPerformed(ActionEvent e) { 
    	dialog.confirmed = true;
    	dialog.setVisible(false);
    	}
	}
