/*
 * Undecorated, always-on-top dialog with an HTML text pane, used in two modes. Read-only mode is
 * non-modal, and a click in the text clears it through DialogCloseListener. Editable mode is modal
 * with Ok and Cancel buttons, and promptFor blocks until OkAction or CancelAction sets result and
 * hides the dialog. updateText routes text changes onto the event dispatch thread, and a positive
 * closeInXSecs starts AutoCloseTask to clear the text later.
 */
package com.velronia.wefmanager.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import com.velronia.utils.MiscUtils;

public final class HtmlDialog extends JDialog {
	private JPanel contentPanel = new JPanel();
	JTextPane textPane = new JTextPane();
	private Container owner = null;
	/**
	 * OkAction sets it to the pane's text and CancelAction sets it to null; promptFor returns it.
	 */
	String result = null;
	public HtmlDialog(Container owner, boolean readOnly, int closeInXSecs) {
		super();
		setModal(false);
		setUndecorated(true);
		this.owner = owner;

		contentPanel.setPreferredSize(new Dimension(400, 225));
		contentPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		contentPanel.setLayout(new BorderLayout());
		textPane.setContentType("text/html");
		textPane.setText("");
		textPane.setBackground(new Color(255, 255, 231));
		JScrollPane scrollPane = new JScrollPane(textPane);
		contentPanel.add(scrollPane, BorderLayout.CENTER);
		// The timer thread starts here, before the dialog is shown, so the delay counts from
		// construction.
		if (closeInXSecs > 0) {
			AutoCloseTask task = new AutoCloseTask(this, closeInXSecs);
			Thread thread = new Thread(task);
			thread.start();
		}
		if (readOnly) {
			textPane.setEditable(false);
			textPane.addMouseListener(new DialogCloseListener(this));
		}else {
			this.setModal(true);
			HtmlDialog thisDialog = this;
			JPanel buttonPanel = new JPanel();
			JButton okButton = new JButton("Ok");
			okButton.setPreferredSize(new Dimension(75, 25));
			okButton.addActionListener(new OkAction(thisDialog));
			JButton cancelButton = new JButton("Cancel");
			cancelButton.setPreferredSize(new Dimension(75, 25));
			cancelButton.addActionListener(new CancelAction(thisDialog));
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);
			thisDialog.contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		}
		this.getContentPane().add(contentPanel);
		try {
			// setAlwaysOnTop can throw SecurityException when the permission is denied; failure is
			// only logged and the dialog still works.
			this.setAlwaysOnTop(true);
		}catch (Exception ex) {
			System.out.println("Unable to set Window on top. " + ex.getMessage());
		}
		this.pack();
	}
	public final void updateText(String text) {
		MessageTextUpdater task = new MessageTextUpdater(this, text);
		MiscUtils.centerOn(this, owner);
		// On the event dispatch thread the task runs now; otherwise it is queued there, so the
		// pane is only changed on that thread.
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		}else {
			SwingUtilities.invokeLater(task);
		}
	}
	public final String promptFor(String text) {
		textPane.setText(text);
		MiscUtils.centerOn(this, owner);
		// For an editable, modal dialog this blocks until Ok or Cancel hides it; for a read-only
		// dialog it returns at once with the current result.
		this.setVisible(true);
		return result;
	}
}
