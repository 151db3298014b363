/*
 * Action for the dialog's main button. While the button reads "Abort" or "Aborting", it asks the
 * connector to clear and shows "Aborting". Otherwise it starts a download with showMessage(path,
 * checkbox) or an upload with setBusy(checkbox), disables Close and shows "Abort". Clearing
 * notStarted first keeps StartCountdown from starting the transfer again.
 */
package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles click of Download or Upload button depending upon
 * context.
 */
final class TransferButtonListener implements ActionListener {
    
    private TransferDialog dialog;
    
    TransferButtonListener(final TransferDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public final void actionPerformed(final ActionEvent e) {
        
        // Mark the transfer as started
        dialog.notStarted = false;
        
        // Start or abort the transfer
        if (dialog.downloadButton.getText().equals("Abort") || dialog.downloadButton.getText().equals("Aborting")) {
            dialog.connector.clear();
            dialog.downloadButton.setText("Aborting");
        } else {
            if (dialog.download) dialog.connector.showMessage(dialog.pathField.getText(), dialog.completeCheck.isSelected());
            else                 dialog.connector.setBusy(dialog.completeCheck.isSelected());
            dialog.closeButton.setEnabled(false);
            dialog.downloadButton.setText("Abort");
        }
        
    }

}
