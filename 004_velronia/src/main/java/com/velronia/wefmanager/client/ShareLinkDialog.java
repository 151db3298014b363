/*
 * Modal Swing dialog that collects share-link details and, when confirmed, copies them into a
 * ConnectionSettings. The constructor builds a header, an absolutely positioned form and an
 * Ok/Cancel row. showDialog blocks until one of the two button listeners hides the dialog.
 * OkButtonListener's confirmed flag then decides whether a settings object or null comes back.
 * Icons come from ImageCache, so each shows only if its image was cached before the dialog is
 * built.
 */
package com.velronia.wefmanager.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

public final class ShareLinkDialog extends JDialog {

	private EmptyBorder paddingBorder = new EmptyBorder(5, 5, 5, 5);

	private JTextField userNameField;
	private JTextField userEmailField;
	private JTextField ccEmailField;
	private JTextArea commentsArea;
	private JPasswordField passwordField;
	private JComboBox linkTypeBox, expiryBox;
	private JButton okButton;
	private JCheckBox notifyBox;
	private JTextField subjectField;

	private boolean uploadMode;

	private Border border = new CompoundBorder(new SoftBevelBorder(
			SoftBevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));

	private JPanel contentPanel = new JPanel();
	private Component owner;
	/**
	 * Set only by OkButtonListener and read by showDialog after the modal wait ends.
	 */
	protected boolean confirmed = false;

	/**
	 * The uploadMode flag selects the header text and icon; component is the parent the dialog is
	 * centred on.
	 */
	public ShareLinkDialog(Window window, Component component, boolean uploadMode) {

		super(window);
		this.uploadMode = uploadMode;
		// Modal, so setVisible(true) in showDialog does not return until the dialog is hidden.
		setModal(true);

		this.owner = component;
		contentPanel.setLayout(new BorderLayout());
		getContentPane().add(contentPanel);
		contentPanel.setPreferredSize(new Dimension(500, 400));
		this.setTitle("Download file(s)");
		// Packs to the 500x400 preferred size before the panels are added, and centres the dialog
		// against that size.
		pack();

		setLocationRelativeTo(owner);
		// Closing with the window frame leaves confirmed false, so showDialog returns null, as it
		// does for Cancel.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// The form must be built before the button row and before showDialog or setSubject run,
		// because it creates every input field those methods read.
		JPanel centerPanel = createCenterPanel();
		JPanel buttonRow = createButtonRow();
		contentPanel.add(createHeaderPanel(), BorderLayout.NORTH);
		contentPanel.add(centerPanel, BorderLayout.CENTER);
		contentPanel.add(buttonRow, BorderLayout.SOUTH);
	}

	private final JPanel createHeaderPanel() {
		JPanel p = new JPanel();
		JLabel lbl = null;
		// Upload mode uses the upload wording and the linkUp icon; otherwise the download wording
		// and the linkDown icon are used.
		if (uploadMode) {
			lbl = new JLabel(
					"<html>Using this wizard you can invite users on the Internet to <b>upload</b><br>files without authentication.<br><br>An email will be sent to the recipient when you click Ok.</html>");
			lbl.setIcon(ImageCache.getInstance().getImage(
					"/images/linkUp.gif"));
		} else {
			lbl = new JLabel(
					"<html>Using this wizard you can invite users on the Internet to <b>download</b><br>files without authentication.<br><br>An email will be sent to the recipient when you click Ok.</html>");
			lbl.setIcon(ImageCache.getInstance().getImage(
					"/images/linkDown.gif"));
		}
		p.add(lbl);
		return p;
	}

	private final JPanel createCenterPanel() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.setAlignmentY(JPanel.TOP_ALIGNMENT);
		p.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		p.setBorder(new CompoundBorder(new TitledBorder(null, "",
				TitledBorder.LEFT, TitledBorder.TOP),
				paddingBorder));
		// Replaces the BoxLayout set above, so every child is placed by the setBounds calls below.
		p.setLayout(null);

		// Labels
		JLabel linkTypeLabel = new JLabel("Link type:");
		JLabel expiryLabel = new JLabel("Expires after:");
		JLabel emailLabel = new JLabel("End-user name:");
		JLabel userEmailLabel = new JLabel("End-user email:");
		JLabel ccEmailLabel = new JLabel("CC email to:");
		JLabel passwordLabel = new JLabel("Password:");
		JLabel subjectLabel = new JLabel("Email subject:");
		JLabel commentsLabel = new JLabel("Comments:");
		// Blank label that holds the left column beside the Notify checkbox.
		JLabel lbl = new JLabel(" ");

		// Inputs
		linkTypeBox = new JComboBox(new String[] { "Internet", "Intranet" });
		expiryBox = new JComboBox();
		userNameField = new JTextField();
		userEmailField = new JTextField();
		ccEmailField = new JTextField();
		passwordField = new JPasswordField();
		subjectField = new JTextField();
		commentsArea = new JTextArea();
		notifyBox = new JCheckBox(" Notify");

		// Expiry options
		expiryBox.addItem(new ExpiryOption(this, "1 Day", 1));
		expiryBox.addItem(new ExpiryOption(this, "2 Days", 2));
		expiryBox.addItem(new ExpiryOption(this, "3 Days", 3));
		expiryBox.addItem(new ExpiryOption(this, "4 Days", 4));
		expiryBox.addItem(new ExpiryOption(this, "5 Days", 5));
		expiryBox.addItem(new ExpiryOption(this, "6 Days", 6));
		expiryBox.addItem(new ExpiryOption(this, "1 Week", 7));
		expiryBox.addItem(new ExpiryOption(this, "2 Weeks", 14));
		expiryBox.addItem(new ExpiryOption(this, "1 Month", 30));
		expiryBox.addItem(new ExpiryOption(this, "2 Months", 60));
		expiryBox.addItem(new ExpiryOption(this, "6 Months", 180));
		expiryBox.addItem(new ExpiryOption(this, "1 Year", 365));
		expiryBox.addItem(new ExpiryOption(this, "Never", -1));
		// Index 6 is "1 Week", so the default expiry is 7 days.
		expiryBox.setSelectedIndex(6);

		// Each row sits 25 px below the one before it, starting at y = 10. Inputs start at x = 10
		// + 130 + 10 = 150. The ninth row, Comments, lands at y = 210, and its 75 px scroll pane
		// ends at 285.
		int top = 10;
		int step = 25;
		int labelHeight = 23;
		int startFrom = 10;
		int labelWidth = 130;

		// Layout inside the panel using absolute layout
		linkTypeLabel.setBounds(startFrom, top, labelWidth, labelHeight);
		linkTypeBox.setBounds(startFrom + labelWidth + 10, top, 150,
				labelHeight);
		top += step;

		expiryLabel.setBounds(startFrom, top, labelWidth, labelHeight);
		expiryBox.setBounds(startFrom + labelWidth + 10, top, 150, labelHeight);
		top += step;

		lbl.setBounds(startFrom, top, labelWidth, labelHeight);
		notifyBox.setBounds(startFrom + labelWidth + 10, top, 150, labelHeight);
		top += step;

		emailLabel.setBounds(startFrom, top, labelWidth, labelHeight);
		userNameField.setBounds(startFrom + labelWidth + 10, top, 150,
				labelHeight);
		top += step;

		userEmailLabel.setBounds(startFrom, top, labelWidth, labelHeight);
		userEmailField.setBounds(startFrom + labelWidth + 10, top, 280,
				labelHeight);
		top += step;

		ccEmailLabel.setBounds(startFrom, top, labelWidth, labelHeight);
		ccEmailField.setBounds(startFrom + labelWidth + 10, top, 280,
				labelHeight);
		top += step;

		passwordLabel.setBounds(startFrom, top, labelWidth, labelHeight);
		passwordField.setBounds(startFrom + labelWidth + 10, top, 150,
				labelHeight);
		top += step;

		subjectLabel.setBounds(startFrom, top, labelWidth, labelHeight);
		subjectField.setBounds(startFrom + labelWidth + 10, top, 280,
				labelHeight);
		top += step;

		commentsLabel.setBounds(startFrom, top, labelWidth, labelHeight);
		// Gives the text area the label font in place of the default text-area font.
		commentsArea.setFont(commentsLabel.getFont());
		JScrollPane cmtsScrollPane = new JScrollPane(commentsArea);
		cmtsScrollPane.setBounds(startFrom + labelWidth + 10, top, 280,
				75);

		p.add(linkTypeLabel);
		p.add(linkTypeBox);
		p.add(expiryLabel);
		p.add(expiryBox);
		p.add(lbl);
		p.add(notifyBox);
		p.add(emailLabel);
		p.add(userNameField);
		p.add(userEmailLabel);
		p.add(userEmailField);
		p.add(ccEmailLabel);
		p.add(ccEmailField);
		p.add(passwordLabel);
		p.add(passwordField);
		p.add(subjectLabel);
		p.add(subjectField);
		p.add(commentsLabel);
		p.add(cmtsScrollPane);
		// Notify starts checked, so showDialog reports true unless the user clears it.
		notifyBox.setSelected(true);

		p.setBounds(10, 10, 480, 330);
		return p;
	}

	/**
	 * Both buttons share an 85x27 size; their listeners hold this dialog so they can set confirmed
	 * and hide it.
	 */
	private JPanel createButtonRow() {
		JPanel p = new JPanel();

		okButton = new JButton("Ok");
		okButton.setIcon(ImageCache.getInstance().getImage("/images/proceed.gif"));
		okButton.addActionListener(new OkButtonListener(this));
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setIcon(ImageCache.getInstance().getImage("/images/stop.gif"));
		cancelButton.addActionListener(new CancelButtonListener(this));
		cancelButton.setPreferredSize(new Dimension(85, 27));
		okButton.setPreferredSize(new Dimension(85, 27));

		p.add(okButton);
		p.add(cancelButton);

		return p;
	}

	/**
	 * Blocks on the modal setVisible. It returns null unless Ok was pressed. Otherwise each field
	 * is copied into ConnectionSettings as coded: CC email, comments, user email and user name go
	 * to serverUrl, userId, password and domain.
	 */
	public final ConnectionSettings showDialog() {
		this.setVisible(true);
		if (confirmed == false)
			return null;
		else {
			ConnectionSettings cp = new ConnectionSettings();
			cp.setServerUrl(ccEmailField.getText());
			cp.setUserId(commentsArea.getText());
			cp.setPassword(userEmailField.getText());
			cp.setDomain(userNameField.getText());
			// The chosen expiry's day count goes into the port, for example 7 for "1 Week" or -1
			// for "Never".
			cp.setPort(((ExpiryOption) expiryBox.getSelectedItem()).days);
			// True only when "Internet", index 0, is selected.
			cp.setAutoLogin(linkTypeBox.getSelectedIndex()==0);
			cp.setHomePath(subjectField.getText());
			cp.setRememberPassword(notifyBox.isSelected());
			// Builds a String from the password field's char array for the title.
			cp.setTitle(new String(passwordField.getPassword()));
			return cp;
		}
	}

	/**
	 * Works only after construction, because the subject field is created in createCenterPanel.
	 */
	public final void setSubject(String subject) {
		subjectField.setText(subject);
	}
}
