/*
 * Runnable that passes the stats to TransferDialog.updateProgress. ProgressPoller hands it to the
 * event dispatch thread.
 */
package com.velronia.wefmanager.client;

final class ProgressUpdater implements Runnable {
    
    private TransferDialog dialog;
    private final TransferStats stats;
    
    ProgressUpdater(final TransferDialog dialog, final TransferStats stats) {
        
        this.dialog = dialog;
        this.stats = stats;
        
    }
    
    @Override
    public final void run() {
        dialog.updateProgress(stats);
    }

}
