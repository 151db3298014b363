package com.velronia.wefmanager.client;

/**
 * Convenience class used with invokeLater method to update status line
 * displayed at the bottom of the transfer dialog.
 */
final class StatusUpdater implements Runnable {
    
    private TransferDialog dialog;
    private final String statusText;
    
    /**
     * Runs on the event thread, so the status label is only touched there.
     */
    StatusUpdater(final TransferDialog dialog, final String statusText) {
        this.dialog = dialog;
        this.statusText = statusText;
        
    }
    
    @Override
    public final void run() {
        dialog.statusLabel.setText(statusText);
    }

}
