package com.velronia.wefmanager.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import com.velronia.utils.MiscUtils;

/**
 * Listener for Browse button.
 */
final class BrowseListener implements ActionListener {
    
    private TransferDialog dialog;
    
    BrowseListener(final TransferDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public final void actionPerformed(final ActionEvent e) {
        
        // The chooser starts in the temp directory. Cancelling returns null and leaves the path as
        // it is.
        File dest = MiscUtils.chooseFile(dialog.parentComponent, TempFiles.getInstance().getTempDir().getAbsolutePath(), "", true, 2);
        
        if (dest != null) {
            // The chosen file is registered with TempFiles before it is shown in the path field.
            TempFiles.getInstance().track(dest);
            dialog.pathField.setText(dest.getAbsolutePath());
        }
    }

}
