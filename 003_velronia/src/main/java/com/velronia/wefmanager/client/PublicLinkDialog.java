/*
 * Builds a modal dialog asking for a link type, an expiry period, a notify flag, an end-user name
 * and email, a CC address, a subject and comments, topped by a banner whose text and icon depend
 * on the upload flag. promptRequest shows the dialog and blocks until Ok or Cancel hides it. Ok
 * sets confirmed, and only then are the inputs copied into a new ConnectionSettings; otherwise
 * null is returned. Icons are looked up in IconCache by "/images/..." paths, so a button or banner
 * shows an icon only if that path was loaded there first.
 */
package com.velronia.wefmanager.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

public final class PublicLinkDialog extends JDialog {

	private JButton okButton;
	
	private JComboBox expiryBox;
	
	private JComboBox linkTypeBox;
	
	private EmptyBorder padding = new EmptyBorder(5, 5, 5, 5);
	
	private boolean upload;
	
	private Border border = new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED),
				new EmptyBorder(5, 5, 5, 5));
	
	private JPanel contentPanel = new JPanel();

	/**
	 * The dialog is centred on this component.
	 */
	private Component owner;
	
	private JTextField userNameField;
	private JTextField emailField;
	private JTextField ccField;
	private JTextField subjectField;
	private JTextArea commentsArea;
	private JCheckBox notifyBox;
    
    /**
     * Set only by the Ok button's listener. It is read once the modal setVisible call returns.
     */
    protected boolean confirmed = false;
	
	public PublicLinkDialog(Window parentFrame, Component owner, boolean upload) {
		super(parentFrame);
		this.upload = upload;
		// Modal, so the setVisible(true) call in promptRequest blocks until the dialog is hidden.
		setModal(true);
		
		this.owner = owner;
		contentPanel.setLayout(new BorderLayout());
		getContentPane().add(contentPanel);
		contentPanel.setPreferredSize(new Dimension(500, 400));
		setTitle("Download file(s)");				
		// Runs before any components are added, so the dialog size comes from the 500 by 400
		// preferred size of contentPanel.
		pack();
		setLocationRelativeTo(this.owner);		
		// Closing from the title bar disposes the dialog without setting confirmed.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		String name = "";		
		int    type = TitledBorder.TOP;

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setBorder(new CompoundBorder(new TitledBorder(null, name, TitledBorder.LEFT, type), padding));
		// Replaces the BoxLayout set above; with no layout manager, the setBounds calls below
		// place each component absolutely.
		panel.setLayout(null);

		JLabel linkTypeLabel = new JLabel("Link type:");		
		JLabel expiresLabel  = new JLabel("Expires after:");
		JLabel userNameLabel = new JLabel("End-user name:");
		JLabel emailLabel    = new JLabel("End-user email:");
		JLabel ccLabel       = new JLabel("CC email to:");
		JLabel subjectLabel  = new JLabel("Email subject:");
		JLabel commentsLabel = new JLabel("Comments:");
		JLabel notifyLabel   = new JLabel(" ");
		
		String[] linkTypes = {"Internet", "Intranet"};
		linkTypeBox = new JComboBox(linkTypes);
		expiryBox = new JComboBox();
		
		userNameField = new JTextField();
		emailField = new JTextField();
		ccField = new JTextField();
		subjectField = new JTextField();		
		commentsArea = new JTextArea();
		notifyBox = new JCheckBox(" Notify");
		
		// Each option pairs a label with a day count that promptRequest reads through its days
		// field; Never carries -1.
		expiryBox.addItem(new ExpiryOption(this, "1 Day",     1));
		expiryBox.addItem(new ExpiryOption(this, "2 Days",    2));
		expiryBox.addItem(new ExpiryOption(this, "3 Days",    3));
		expiryBox.addItem(new ExpiryOption(this, "4 Days",    4));
		expiryBox.addItem(new ExpiryOption(this, "5 Days",    5));	
		expiryBox.addItem(new ExpiryOption(this, "6 Days",    6));
		expiryBox.addItem(new ExpiryOption(this, "1 Week",    7));
		expiryBox.addItem(new ExpiryOption(this, "2 Weeks",  14));
		expiryBox.addItem(new ExpiryOption(this, "1 Month",  30));
		expiryBox.addItem(new ExpiryOption(this, "2 Months", 60));
		expiryBox.addItem(new ExpiryOption(this, "6 Months", 180));
		expiryBox.addItem(new ExpiryOption(this, "1 Year",  365));
		expiryBox.addItem(new ExpiryOption(this, "Never",   -1));
	 	// The index counts from the first addItem above, so inserting an option before it shifts
	 	// the default.
	 	expiryBox.setSelectedIndex(6); // 7 Days
		
		// Rows are 25 pixels apart, with labels at x 10 and inputs at x 150.
		linkTypeLabel.setBounds(10, 10, 130, 23);
		linkTypeBox.setBounds(150,  10, 150, 23); 		
		expiresLabel.setBounds(10, 35, 130, 23);
		expiryBox.setBounds(150, 35, 150, 23); 		
		notifyLabel.setBounds(10, 60, 130, 23);
		notifyBox.setBounds(150, 60, 150, 23); 		
		userNameLabel.setBounds(10, 85, 130, 23);
		userNameField.setBounds(150, 85, 280, 23); 		
		emailLabel.setBounds(10, 110, 130, 23);
		emailField.setBounds(150, 110, 280, 23); 		
		ccLabel.setBounds(10, 135, 130, 23);
		ccField.setBounds(150, 135, 280, 23); 		
		subjectLabel.setBounds(10, 160, 130, 23);
		subjectField.setBounds(150, 160, 280, 23); 				
		commentsLabel.setBounds(10, 185, 130, 23);
		// The text area takes the label's font instead of its own default.
		commentsArea.setFont(commentsLabel.getFont());
		JScrollPane scrollPane = new JScrollPane(commentsArea);
		scrollPane.setBounds(150, 185, 280, 75);
		
		panel.add(linkTypeLabel);
		panel.add(linkTypeBox);
		panel.add(expiresLabel);
		panel.add(expiryBox);
		
		panel.add(notifyLabel);
		panel.add(notifyBox);
		
		panel.add(userNameLabel);
		panel.add(userNameField);		
		panel.add(emailLabel);
		panel.add(emailField);
		panel.add(ccLabel);
		panel.add(ccField);
		panel.add(subjectLabel);		
		panel.add(subjectField);		
		panel.add(commentsLabel);		
		panel.add(scrollPane);
				
		// Notify starts checked.
		notifyBox.setSelected(true);
		panel.setBounds(10, 10, 480, 330);
		
		JPanel bottomPanel = new JPanel();

		// Setup the OK button		
		okButton = new JButton("Ok");
		okButton.setIcon(IconCache.getInstance().getIcon("/images/proceed.gif"));
		// confirmed is set before the hide, so it already holds when promptRequest resumes and
		// reads it.
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirmed = true;
				setVisible(false);
			}
		});
		
		// Setup the cancel button
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setIcon(IconCache.getInstance().getIcon("/images/stop.gif"));
		// Cancel only hides the dialog and leaves confirmed as it is.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		cancelButton.setPreferredSize(new Dimension(85, 27));		
		okButton.setPreferredSize(new Dimension(85, 27));

		bottomPanel.add(okButton);
		bottomPanel.add(cancelButton);
		
		JPanel topPanel = new JPanel();
		JLabel topLabel = null;
		// Only the banner text and icon differ between the upload and download cases.
		if (upload) {
			topLabel = new JLabel("<html>Using this wizard you can invite users on the Internet to <b>upload</b><br>" +
					"files without authentication.<br><br>" +
					"An email will be sent to the recipient when you click Ok.</html>");
			topLabel.setIcon(IconCache.getInstance().getIcon("/images/linkUp.gif"));
			}
		else {
			topLabel = new JLabel("<html>Using this wizard you can invite users on the Internet to <b>download</b><br>" +
					"files without authentication.<br><br>" +
					"An email will be sent to the recipient when you click Ok.</html>");
			topLabel.setIcon(IconCache.getInstance().getIcon("/images/linkDown.gif"));			
			}
		topPanel.add(topLabel);
		
		contentPanel.add(topPanel, BorderLayout.NORTH);
		contentPanel.add(panel,    BorderLayout.CENTER);
		contentPanel.add(bottomPanel, BorderLayout.SOUTH);
		}
	
	
	/**
	 * Blocks until the dialog is hidden and returns null unless confirmed is set. On Ok the inputs
	 * go into ConnectionSettings setters as follows: CC into server URL, comments into user id,
	 * email into password, name into domain, expiry days into port (7 by default, -1 for Never),
	 * link type into auto login (true for Internet, index 0), subject into home path and notify
	 * into remember password.
	 */
	public final ConnectionSettings promptRequest() {
		setVisible(true);
		if (confirmed) {
			ConnectionSettings request = new ConnectionSettings();
			request.setServerUrl(ccField.getText());
			request.setUserId(commentsArea.getText());
			request.setPassword(emailField.getText());
			request.setDomain(userNameField.getText());
			request.setPort(((ExpiryOption)expiryBox.getSelectedItem()).days);
			request.setAutoLogin(linkTypeBox.getSelectedIndex() == 0);
			request.setHomePath(subjectField.getText());
			request.setRememberPassword(notifyBox.isSelected());
			return request;
			}
		return null;
		}
	
	
	/**
	 * Prefills the subject field; call it before promptRequest, because that call blocks until the
	 * dialog is hidden.
	 */
	public final void setSubject(String subject) {
		subjectField.setText(subject);
		}
	}
