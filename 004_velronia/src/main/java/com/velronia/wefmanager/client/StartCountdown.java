/*
 * Shows a five second countdown in the transfer dialog's status line, then starts the transfer. It
 * starts only if the dialog is still visible and notStarted is still true. TransferDialog.show
 * runs it on its own thread for uploads. Status text goes through StatusUpdater on the event
 * dispatch thread. The start step repeats TransferButtonListener's logic, so both paths set
 * notStarted to false and switch the button to "Abort".
 */
package com.velronia.wefmanager.client;

import javax.swing.SwingUtilities;

import com.velronia.commons.util.logging.LoggingFW;

final class StartCountdown implements Runnable {

    private TransferDialog dialog;
    
    StartCountdown(final TransferDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public final void run() {

        // Iterations 0 to 3 show 5, 4, 3 and 2 "seconds."; iteration 4 shows the singular "1
        // second.". About five seconds pass in total.
        for (int i=0; i<5; i++) {
            
            if (i == 4) {
                
                Runnable runnable = new StatusUpdater(dialog, "Upload will start in " + (5 - i) + " second.");

                if (SwingUtilities.isEventDispatchThread()) {
                    runnable.run();
                } else {
                    SwingUtilities.invokeLater(runnable);
                }
            } else {
                
                Runnable runnable = new StatusUpdater(dialog, "Upload will start in " + (5 - i) + " seconds.");

                if (SwingUtilities.isEventDispatchThread()) {
                    runnable.run();
                } else {
                    SwingUtilities.invokeLater(runnable);
                }

            } // Countdown status
            
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {}
            
        } // Countdown loop
        
        // If dialog is still visible and user has not pressed cancel
        if (dialog.isVisible() && dialog.notStarted) {
            
            Runnable runnable1 = new StatusUpdater(dialog, "Upload in progress...");

            if (SwingUtilities.isEventDispatchThread()) {
                runnable1.run();
            } else {
                SwingUtilities.invokeLater(runnable1);
            }
            
            // A single space, like the label's initial text. It is queued after "Upload in
            // progress...", so that message is replaced once the transfer has started.
            Runnable runnable2 = new StatusUpdater(dialog, " ");
            
            // Mark the transfer as started
            dialog.notStarted = false;
            
            // Start or abort the transfer
            if (dialog.downloadButton.getText().equals("Abort") || dialog.downloadButton.getText().equals("Aborting")) {
                dialog.connector.clear();
                dialog.downloadButton.setText("Aborting");
            } else {
                // When started from TransferDialog.show, download is false, so the upload branch
                // setBusy runs.
                if (dialog.download) dialog.connector.showMessage(dialog.pathField.getText(), dialog.completeCheck.isSelected());
                else                 dialog.connector.setBusy(dialog.completeCheck.isSelected());
                dialog.closeButton.setEnabled(false);
                dialog.downloadButton.setText("Abort");
            }
            
            if (SwingUtilities.isEventDispatchThread()) {
                runnable2.run();
            } else {
                SwingUtilities.invokeLater(runnable2);
            }
            
        } else {
            
            // notStarted still true here means the dialog was hidden; false means the Upload
            // button already started the transfer.
            if (dialog.notStarted) LoggingFW.log(10000, this, "User closed dialog before upload started.");
            else                   LoggingFW.log(10000, this, "Uploading has already started.");
            
        } // User pressed cancel, thus interrupted count down
        
    }

}
