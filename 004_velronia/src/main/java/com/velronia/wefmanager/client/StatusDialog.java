/*
 * Small undecorated, always-on-top status bar that shows one bold line of text. showMessage
 * centres it on its owner and passes the text to StatusUpdateTask, which runs at once on the event
 * dispatch thread or is queued there with invokeLater. A blank message hides the dialog and any
 * other message shows it.
 */
package com.velronia.wefmanager.client;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import com.velronia.utils.MiscUtils;

public final class StatusDialog extends JDialog {
	private JPanel contentPanel = new JPanel();
	JLabel messageLabel = new JLabel();
	private Container owner = null;
	public StatusDialog(Container owner) {
		super();
		setModal(false);
		setUndecorated(true);
		this.owner = owner;

		this.getContentPane().add(contentPanel);
		contentPanel.setPreferredSize(new Dimension(450, 30));
		contentPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		messageLabel.setText(" ");
		Font font = messageLabel.getFont();
		// Keeps the label's default font face and size and only switches the style to bold.
		messageLabel.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
		contentPanel.add(messageLabel);
		try {
			this.setAlwaysOnTop(true);
		}catch (Exception ex) {
			System.out.println("Unable to set Window on top. " + ex.getMessage());
		}
		this.pack();
	}
	public final void showMessage(String message) {
		StatusUpdateTask task = new StatusUpdateTask(this, message);
		MiscUtils.centerOn(this, owner);
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		}else {
			SwingUtilities.invokeLater(task);
		}
	}
}
