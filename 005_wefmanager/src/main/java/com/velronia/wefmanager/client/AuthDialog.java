/*
 * Shows a modal login dialog for a server URL, user ID, password and a remember flag, fills it
 * from a ServerSettings object and writes the values back to that object when Connect is pressed.
 * The constructor only sets up the empty frame. showConnectionDialog builds the widgets, fills
 * them and then blocks in setVisible(true) until Connect or Cancel hides the dialog. Connect first
 * runs saveSettings, and only if that succeeds does it set confirmed through access$800 and hide
 * the dialog. showConnectionDialog returns that flag, and every key release in the three text
 * fields recomputes whether Connect is enabled.
 */
package com.velronia.wefmanager.client;

import com.velronia.utils.MiscUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

public final class AuthDialog extends JDialog {
  
	private Border	outerBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED)
														, new EmptyBorder(5,5,5,5)
														);
	
	private EmptyBorder innerBorder = new EmptyBorder(5,5,5,5);
	private JPanel mainPanel = new JPanel();
	
  private JButton connectButton;
  private JTextField serverUrlField;
  private JTextField userIdField;
  private JPasswordField passwordField;
  private JCheckBox rememberCheckBox;
  
  /**
   * Starts false and is set to true only by the Connect handler, through access$800, after
   * saveSettings has succeeded; showConnectionDialog reads it once the modal dialog returns.
   */
  boolean confirmed = false;
  private ServerSettings settings;

  public AuthDialog(JFrame owner) {

  	// The dialog is modal, so the setVisible(true) call at the end of showConnectionDialog does
  	// not return until Connect or Cancel hides the dialog.
  	super(owner, true /*modal*/);
		this.mainPanel.setLayout(new BorderLayout());
		this.getContentPane().add(mainPanel);
  	this.mainPanel.setPreferredSize(new Dimension(400, 200));
    this.setTitle("Authentication");
		// pack sizes the dialog from mainPanel's preferred 400x200 before any fields exist, and
		// the fields added later are placed inside that size.
		this.pack();
		this.setLocationRelativeTo(owner);
    this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    return;
  }
  
	/**
	 * Any exception while loading the icon is swallowed, so the button is left showing only its
	 * text.
	 */
	private static void setButtonIcon(AbstractButton button, String fileName) {
		try {
			button.setIcon(new ImageIcon(ClassLoader.getSystemResource(fileName)));			
		} catch (Exception ex) {
			// don't bother to report error that icon could not be loaded.
		}
		return;
	}  
	
	/**
	 * Connect is enabled only when all three text fields are non-empty; the remember checkbox
	 * plays no part, so a blank password alone disables it. The fields are created in
	 * showConnectionDialog, and this method dereferences them.
	 */
	final void refreshConnectButton() {
		boolean serverUrlValid =  serverUrlField.getText().length() > 0;
		boolean userIdValid = userIdField.getText().length() > 0;
		boolean passwordValid = passwordField.getPassword().length > 0;
		connectButton.setEnabled(serverUrlValid && userIdValid && passwordValid);
		return;
	}
	
	public final boolean showConnectionDialog(ServerSettings settings) {
		
		this.settings = settings;
		
		JPanel centerPanel = new JPanel();
		JPanel southPanel = new JPanel();
		
		centerPanel.setSize(390,180);
		southPanel.setSize(390,70);
		// With a null layout, the children of centerPanel and topPanel are placed only by their
		// setBounds coordinates.
		centerPanel.setLayout(null);

		mainPanel.add(centerPanel, BorderLayout.CENTER);
		mainPanel.add(southPanel, BorderLayout.SOUTH);
		
		String title = "Connection Parameters";
		JPanel topPanel = new javax.swing.JPanel();
		javax.swing.border.TitledBorder titledBorder = new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP);
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
		topPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		topPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		Border border = new CompoundBorder(titledBorder, innerBorder);
		topPanel.setBorder( border );
		topPanel.setBounds(10,10,380,135);
		// The null layout set here replaces the BoxLayout from above, so the setBounds calls below
		// fix every position inside the 380x135 titled panel.
		topPanel.setLayout(null);
		centerPanel.add(topPanel);

		JLabel lbl1 = new JLabel("Server URL:");
		JLabel lbl2 = new JLabel("User ID:");
		JLabel lbl3 = new JLabel("Password:");
		// Rows are 25 pixels apart at y 25, 50 and 75, with labels at x 10 and the input fields
		// starting at x 140 on the same rows.
		lbl1.setBounds(10,25,140,20);
		lbl2.setBounds(10,50,140,20);
		lbl3.setBounds(10,75,140,20);
		
		serverUrlField = new JTextField("");
		userIdField = new JTextField("");
		passwordField = new JPasswordField("");
		rememberCheckBox = new JCheckBox("Remember credentials");
		serverUrlField.setBounds(140,25,230,20);
		userIdField.setBounds(140,50,155,20);
		passwordField.setBounds(140,75,155,20);
		rememberCheckBox.setBounds(140,100,155,20);
		
		topPanel.add(lbl1);
		topPanel.add(lbl2);
		topPanel.add(lbl3);
		topPanel.add(serverUrlField);
		topPanel.add(userIdField);
		topPanel.add(passwordField);
		topPanel.add(rememberCheckBox);
		southPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		connectButton = new JButton("Connect");
		JButton cancelButton = new JButton("Cancel");
		connectButton.setPreferredSize(new Dimension(120,30));
		cancelButton.setPreferredSize(new Dimension(120,30));

		// One listener is shared by all three fields; it uses keyReleased so the field text
		// already contains the typed character when the button state is recomputed.
		KeyAdapter fieldKeyListener = new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				refreshConnectButton();
			}
		};
		serverUrlField.addKeyListener(fieldKeyListener);
		userIdField.addKeyListener(fieldKeyListener);
		passwordField.addKeyListener(fieldKeyListener);
		setButtonIcon(connectButton, "images/save.gif");
		setButtonIcon(cancelButton, "images/cross.gif");

		southPanel.add(connectButton);
		southPanel.add(cancelButton);
		// Cancel only hides the dialog, so confirmed stays false and showConnectionDialog returns
		// false.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		connectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// If saveSettings fails, the error has already been shown and the dialog stays
				// open for another try.
				if (saveSettings()) {
					access$800(AuthDialog.this, true);
					setVisible(false);
				}
			}
		});
		
		// The fields are filled after the listeners are attached; getBaseUrl(false) yields the
		// stored URL as it is, or "" when none is set.
		serverUrlField.setText(this.settings.getBaseUrl(false));
		userIdField.setText(this.settings.getUserId());
		passwordField.setText(this.settings.getPassword());
		rememberCheckBox.setSelected(settings.isRemember());
		
		// Setting text from code fires no key event, so the button state is computed once here for
		// the filled-in values.
		this.refreshConnectButton();
		
		this.setVisible(true);	

		return this.confirmed;
	}
		
	final boolean saveSettings() {
		try {
			String serverUrl = serverUrlField.getText();
			if (serverUrl.endsWith("/") == false) {
				serverUrl += "/";
			}
			settings.setServerUrl(new URL(serverUrl));
		} catch (MalformedURLException mue) {
			MiscUtils.showError(this.getParent(), "Server URL is not valid. " + mue.getMessage());
			return false;
		}

		settings.setUserId(userIdField.getText());

		settings.setPassword(new String(passwordField.getPassword()));
		
		settings.setRemember(rememberCheckBox.isSelected());
		
		return true;
		
	}	

	// marks the dialog as confirmed; the flag argument is not used
	static void access$800(AuthDialog dialog, boolean confirmed) {
		dialog.confirmed = true;
	}
}
