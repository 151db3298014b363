/*
 * Modal dialog that shows one transfer's path, counts, sizes, times, speed and a progress bar.
 * show fills the file count and checkbox and, for uploads, starts StartCountdown before
 * setVisible(true) blocks the caller. startPolling runs a ProgressPoller that pushes TransferStats
 * into the labels every 500 ms until stopPolling or the dialog is hidden. The listeners and helper
 * runnables work directly on its package-private fields: pathField, the buttons, connector,
 * statusLabel, notStarted and stopRequested.
 */
package com.velronia.wefmanager.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import com.velronia.utils.MiscUtils;
import com.velronia.commons.util.logging.LoggingFW;

/**
 * Dialog for reporting progress of file transfers.
 */
public final class TransferDialog extends JDialog {

    /**
     * Receives the transfer commands: showMessage starts a download, setBusy starts an upload and
     * clear aborts.
     */
    ViewCallback connector;
    
    /**
     * The main button's text also works as state: "Download" or "Upload" before starting, "Abort"
     * while running, "Aborting" after an abort request. Listeners compare these exact strings.
     */
    JButton closeButton = new JButton("Close"), 
            downloadButton = new JButton("Download");
    
    private EmptyBorder 
        contentBorder = new EmptyBorder(5,5,5,5);
    
    /**
     * Chooses the titles, whether the path is editable, whether Browse is shown and which
     * connector call starts the transfer.
     */
    boolean download;
    
    private Border panelBorder = 
        new CompoundBorder(
                new SoftBevelBorder(SoftBevelBorder.LOWERED),
                new EmptyBorder(5,5,5,5) );
            
    /**
     * Root panel with BorderLayout. The constructor also declares a local of the same name, so
     * this field is reached there only as dialog.contentPanel.
     */
    private JPanel contentPanel = new JPanel();
    
    /**
     * Used to center the dialog and as the parent of BrowseListener's file chooser.
     */
    Component parentComponent;
    private JProgressBar progressBar = new JProgressBar();
    
    JTextField pathField;
    
    private JLabel fileSizeLabel = 
        new JLabel("N/A"), 
                elapsedLabel = 
        new JLabel("N/A"), 
                remainingLabel = 
        new JLabel("N/A"), 
                fileCountLabel = 
        new JLabel("0"), 
                transferredLabel = 
        new JLabel("N/A"), 
                speedLabel = 
        new JLabel("N/A");
    
    JCheckBox completeCheck = new JCheckBox("Complete partial transfer");
    
    JLabel statusLabel = new JLabel(" ");
    
    /**
     * stopRequested ends ProgressPoller. notStarted stays true until a transfer starts;
     * CloseListener sets it back to true.
     */
    boolean stopRequested = false, notStarted = true;

    /**
     * Constructor.
     * 
     * @param caller calling component
     */
    public TransferDialog(Window parent, Component caller, ViewCallback connector, boolean download) {
        super(parent);
        // Being modal makes setVisible(true) in show block until the dialog is hidden or disposed.
        setModal(true);

        this.parentComponent = caller;
        this.download = download;
        this.connector = connector;

        contentPanel.setLayout(new BorderLayout());
        getContentPane().add(contentPanel);
        
        // pack runs before any child is added, so this 450 x 360 preferred size alone sets the
        // dialog size.
        contentPanel.setPreferredSize(new Dimension(450, 360));
        
        if (download) setTitle("Download file(s)");
        else          setTitle("Upload file(s)");
        
        pack();
        setLocationRelativeTo(parentComponent);
        
        // Closing the window disposes it without running CloseListener. The countdown still stops,
        // because isVisible turns false.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        TransferDialog dialog = this;
        
        // Panels for laying things out
        JPanel 
        contentPanel = new JPanel(),
        buttonPanel = new JPanel();
        
        // Null layout: every child of this panel and of verticalPanel is placed with setBounds.
        contentPanel.setLayout(null);
        
        /* Bottom panel, comprised of the status line displaying
            some message to user and then the transfer and close 
            buttons. */
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());

        // North panel for displaying current status of whatever
        // is going on.
        bottomPanel.add(dialog.statusLabel, BorderLayout.NORTH);

        // Display the transfer and close buttons to the user.
        bottomPanel.add(buttonPanel, BorderLayout.CENTER);

        // Combine all the panels together
        dialog.contentPanel.add(contentPanel, BorderLayout.CENTER);
        dialog.contentPanel.add(bottomPanel, BorderLayout.SOUTH);

        // Encasing everything in a bordered panel, gives nice margins
        JPanel verticalPanel = new JPanel();
        verticalPanel.setLayout(new BoxLayout(verticalPanel, BoxLayout.X_AXIS));
        verticalPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        verticalPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        String s = "";
        verticalPanel.setBorder(new CompoundBorder(new TitledBorder(null, s,
                TitledBorder.LEFT, TitledBorder.TOP),
                dialog.contentBorder));

        // Bounds are relative to the inner panel, giving a 430 x 290 box 10 px in.
        verticalPanel.setBounds(10, 10, 430, 290);
        verticalPanel.setLayout(null);
        
        contentPanel.add(verticalPanel);
        
        JLabel label = new JLabel(dialog.download ? "Download location:" : "Upload path:");
        label.setBounds(10, 10, 340, 25);
        
        // Starts at the current download folder; BrowseListener replaces it after a choice.
        dialog.pathField = new JTextField(DownloadDirectory.getInstance().getDownloadDir().getAbsolutePath());
        dialog.pathField.setBounds(10, 33, 340, 25);
        dialog.pathField.setEditable(dialog.download);
        
        JButton button = new JButton();
        dialog.setButtonIcon(button, "images/browse.gif");
        button.setBounds(355, 33, 25, 25);
        button.setToolTipText("Browse");
        button.addActionListener(new BrowseListener(dialog));
        
        JLabel 
        
                fileCountTitle = new JLabel("<html><b>Total files:</b></html>"),
                fileSizeTitle  = new JLabel("<html><b>File size:</b></html>"),
                transferred    = new JLabel("<html><b>Transferred:</b></html>"),
                elapsedTitle   = new JLabel("<html><b>Time elapsed:</b></html>"),
                remainingTitle = new JLabel("<html><b>Time remaining:</b></html>"),
                speedTitle     = new JLabel("<html><b>Transfer speed:</b></html>");
        
        // Title rows are 23 px apart at y = 79, 102, 125, 148, 171 and 194.
        int x = 10, y = 79, w = 140, h = 25;
        
        fileCountTitle.setBounds (x, y, w, h); y += 23;
        fileSizeTitle.setBounds  (x, y, w, h); y += 23;
        transferred.setBounds    (x, y, w, h); y += 23;
        elapsedTitle.setBounds   (x, y, w, h); y += 23;
        remainingTitle.setBounds (x, y, w, h); y += 23;
        speedTitle.setBounds     (x, y, w, h);
        
        // Value labels sit at x = 155 on the same rows. The final increment leaves y = 217 for the
        // checkbox, which is 410 - 140 = 270 wide.
        x = 155; y = 79; w = 410; h = 25;
        dialog.fileCountLabel.setBounds(x, y, w, h); y += 23;
        dialog.fileSizeLabel.setBounds (x, y, w, h); y += 23;
        dialog.transferredLabel.setBounds(x, y, w, h); y += 23;
        dialog.elapsedLabel.setBounds(x, y, w, h); y += 23;
        dialog.remainingLabel.setBounds(x, y, w, h); y += 23;
        dialog.speedLabel.setBounds    (x, y, w, h); y += 23;

        dialog.completeCheck.setBounds (x, y, w-140, h);

        y = 250;
        dialog.progressBar.setBounds(10, y, 410, 25);
        
        // A 0-100 range, matching the percent check in updateProgress.
        dialog.progressBar.setMaximum(100);

        verticalPanel.add(label);
        verticalPanel.add(dialog.pathField);
        verticalPanel.add(button);

        verticalPanel.add(fileCountTitle);
        verticalPanel.add(fileSizeTitle);
        verticalPanel.add(transferred);
        verticalPanel.add(elapsedTitle);
        verticalPanel.add(remainingTitle);
        verticalPanel.add(speedTitle);

        verticalPanel.add(dialog.fileCountLabel);
        verticalPanel.add(dialog.fileSizeLabel);
        verticalPanel.add(dialog.transferredLabel);
        verticalPanel.add(dialog.elapsedLabel);
        verticalPanel.add(dialog.remainingLabel);
        verticalPanel.add(dialog.speedLabel);

        verticalPanel.add(dialog.completeCheck);

        verticalPanel.add(dialog.progressBar);
        
        button.setVisible(dialog.download); // Browse button only visible for download
        
        // Adjust title based on type of connection
        dialog.downloadButton.setText(dialog.download ? "Download" : "Upload");
        
        // Set the approve button dimension
        dialog.downloadButton.setPreferredSize(new Dimension(100, 25));
        dialog.closeButton.setPreferredSize(new Dimension(100, 25));

        // Set the button images
        dialog.setButtonIcon(dialog.downloadButton, "images/download.gif");
        dialog.setButtonIcon(dialog.closeButton, "images/close.gif");

        // CloseListener sets notStarted and hides the dialog; TransferButtonListener starts or
        // aborts the transfer.
        dialog.closeButton.addActionListener(new CloseListener(dialog));
        dialog.downloadButton.addActionListener(new TransferButtonListener(dialog));
        
        buttonPanel.add(dialog.downloadButton);
        buttonPanel.add(dialog.closeButton);

    }
    
    /**
     * A missing image or any exception is only logged, and the button keeps its text without an
     * icon.
     */
    private void setButtonIcon(final AbstractButton component, final String filename) {

        try {

            ImageIcon image = ImageCache.getInstance().getImage(filename);
            if (image == null) {
                LoggingFW.log(30000, this, "Unable to find " + filename + " in cache");
                return;
            }
            component.setIcon(image);

        } catch (Exception ex) {
            // Make it non fatal if unable to setup the button icons
            LoggingFW.log(30000, this, "Error loading " + filename + " file. " + ex.getMessage());
        }
    }
    
    /**
     * The checkbox is both selected and enabled only when completeSupport is true.
     */
    public final void show(final int files, final boolean completeSupport) {
        
        fileCountLabel.setText("" + files);
        completeCheck.setSelected(completeSupport);
        completeCheck.setEnabled(completeSupport);
        
        // The countdown thread has to start before setVisible, because the modal call does not
        // return until the dialog closes.
        if (!download) {
            StartCountdown start = new StartCountdown(this);
            new Thread(start).start();
        }
        
        setVisible(true);
        
    }
    
    /**
     * Each call starts another poller thread. The dialog must already be visible, or the poller
     * exits on its first check.
     */
    public final void startPolling(final TransferStats stats) {
        
        stopRequested = false;
        
        // Poll the transfer statistics in a background thread
        ProgressPoller poller = new ProgressPoller(this, stats);
        new Thread(poller).start();
        
    }
    
    public final void setPath(final String filename) {
        pathField.setText(filename);
    }
    
    /**
     * Signals the progress poller to stop.
     */
    public final void stopPolling() {
        // The poller sees this within one 500 ms sleep and then ends.
        stopRequested = true;
    }
    
    public final void updateProgress(final TransferStats stats) {
        
        // Label text is getTransferType() + " of " + getThreads().
        fileCountLabel.setText("" + stats.getTransferType() + " of " + stats.getThreads());
        
        // With one thread each label shows a single value. Otherwise the labels show pairs:
        // size/total, elapsed/time since update and chunk bytes/transferred.
        if (stats.getThreads() == 1) {
            
            fileSizeLabel.setText( MiscUtils.formatNumber(stats.getSize()) + " bytes");
            elapsedLabel.setText( MiscUtils.formatDuration(stats.getElapsedTime()) );
            remainingLabel.setText( MiscUtils.formatDuration(stats.getRemainingTime()) );
            
            transferredLabel.setText( MiscUtils.formatNumber(stats.getChunkBytes()) + " bytes");
            speedLabel.setText(stats.getRateText());

        } else {
            
            fileSizeLabel.setText( MiscUtils.formatNumber(stats.getSize()) + "/" + MiscUtils.formatNumber(stats.getTotal()) + " bytes");

            elapsedLabel.setText( MiscUtils.formatDuration(stats.getElapsedTime()) + "/" + MiscUtils.formatDuration(stats.getTimeSinceUpdate()) );

            remainingLabel.setText( MiscUtils.formatDuration(stats.getRemainingTime()) );
            
            transferredLabel.setText( MiscUtils.formatNumber(stats.getChunkBytes()) + "/" + MiscUtils.formatNumber(stats.getTransferred()) + " bytes");
            speedLabel.setText(stats.getRateText());
        }
        
        // A percent outside 0-100 leaves the bar at its last value and is logged.
        if (stats.getPercent() >= 0 && stats.getPercent() <= 100)
                  progressBar.setValue(stats.getPercent());
        else LoggingFW.log(40000, this, "Percentage is incorrect. It is: " + stats.getPercent());
        
    }

}
