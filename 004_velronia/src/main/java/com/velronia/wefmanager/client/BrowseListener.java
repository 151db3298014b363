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
        
        // The chooser starts in the download folder. Cancelling returns null and leaves the path as
        // it is.
        File dest = MiscUtils.chooseFile(dialog.parentComponent, DownloadDirectory.getInstance().getDownloadDir().getAbsolutePath(), "", true, 2);
        
        if (dest != null) {
            // The chosen folder becomes the download folder before it is shown in the path field.
            DownloadDirectory.getInstance().setDownloadDir(dest);
            dialog.pathField.setText(dest.getAbsolutePath());
        }
    }

}
