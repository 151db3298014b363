package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for close button.
 */
final class CloseListener implements ActionListener {
    
    private TransferDialog dialog;
    
    CloseListener(final TransferDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public final void actionPerformed(final ActionEvent e) {
        // Pressing cancel button prevents upload from happening
        dialog.notStarted = true;
        // Hiding ends the modal show(). Both this and notStarted make StartCountdown skip the
        // upload.
        dialog.setVisible(false);
    }

}
