/*
 * Refreshes a transfer dialog from shared TransferStats every 500 ms. Each pass runs a
 * ProgressUpdater on the event dispatch thread.
 */
package com.velronia.wefmanager.client;

import javax.swing.SwingUtilities;

final class ProgressPoller implements Runnable {
    
    private TransferDialog dialog;
    private final TransferStats stats;
    
    ProgressPoller(final TransferDialog dialog, final TransferStats stats) {
        
        this.dialog = dialog;
        this.stats = stats;
    }
    
    @Override
    public final void run() {
        
        // Both conditions are checked once per pass, so one more update can follow stopPolling. A
        // poller started before the dialog is visible exits at once.
        while (dialog.isVisible() && !dialog.stopRequested) {
            
            Runnable runnable = new ProgressUpdater(dialog, stats);
            
            if (SwingUtilities.isEventDispatchThread()) {
                runnable.run();
            } else {
                SwingUtilities.invokeLater(runnable);
            }

            try { Thread.sleep(500); } catch (InterruptedException ex) {}
        }
    }
}
