/*
 * Modal Swing dialog where the user edits the server URL, user ID and password, and which reports
 * whether they chose to connect. showDialog builds the form and fills it from a
 * ConnectionSettings2. It attaches key listeners that call updateConnectButton, plus action
 * listeners for Connect and Cancel, then blocks in setVisible until the dialog is hidden. Connect
 * runs applyParameters, which writes the fields back into that same settings object and sets
 * connected; Cancel only hides the dialog.
 */
package com.velronia.wefmanager.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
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

import com.velronia.utils.MiscUtils;

public final class ConnectionDialog extends JDialog
{
	/** the border */
	private Border border = new CompoundBorder(new SoftBevelBorder(1), new EmptyBorder(5, 5, 5, 5));

	/** the border */
	private EmptyBorder emptyBorder = new EmptyBorder(5, 5, 5, 5);

	/** the content pane */
	private JPanel contentPanel = new JPanel();
	private JButton connectButton;
	private JTextField serverUrlField;
	private JTextField userIdField;
	private JPasswordField passwordField;

	/**
	 * Starts false and is set true only by ConnectListener after applyParameters succeeds;
	 * showDialog returns it once the dialog closes.
	 */
	boolean connected = false;

	/**
	 * Settings object passed to showDialog; applyParameters writes into it, so it must be set
	 * before Connect is pressed.
	 */
	private ConnectionSettings2 settings;

	/**
	 * Class constructor.
	 * 
	 * @param owner the frame this dialog belongs to
	 */
	public ConnectionDialog(final JFrame owner)
	{
		// The true argument makes the dialog modal, which is what lets showDialog block until the
		// dialog is hidden.
		super(owner, true);

		contentPanel.setLayout(new BorderLayout());
		this.getContentPane().add(contentPanel);
		// Preferred size is set before pack so the packed content area is 400 by 200.
		contentPanel.setPreferredSize(new Dimension(400, 200));
		this.setTitle("SynaMan");
		this.pack();
		this.setLocationRelativeTo(owner);
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * Used to set the icons of the buttons.
	 */
	private static void setButtonIcon(final AbstractButton button, final String filename)
	{
		// Any failure to locate or load the resource is swallowed, leaving the button with its
		// text only.
		try
		{
			button.setIcon(new ImageIcon(ClassLoader.getSystemResource(filename)));
		}
		catch (final Exception e)
		{}
	}

	final void updateConnectButton()
	{
		// Connect is enabled only when all three fields hold at least one character; whitespace
		// counts, so a single space is enough.
		this.connectButton.setEnabled(this.serverUrlField.getText().length() > 0
				&& this.userIdField.getText().length() > 0 && this.passwordField.getPassword().length > 0);
	}

	/**
	 * Display the dialog and return whether the user connected.
	 */
	public final boolean showDialog(final ConnectionSettings2 settings)
	{
		this.settings = settings;

		final JPanel centerPanel = new JPanel();
		final JPanel southPanel = new JPanel();

		centerPanel.setSize(390, 180);
		southPanel.setSize(390, 70);
		// With a null layout the login panel is placed only by its absolute bounds, and its labels
		// and fields by theirs.
		centerPanel.setLayout(null);

		this.contentPanel.add(centerPanel, "Center");
		this.contentPanel.add(southPanel, "South");

		/* *** Parameters Panel *** */

		final JPanel paramPanel;
		{
			final ConnectionDialog dialog = this;
			final String loginTabTitle = "Connection Parameters";
			final int loginTabAlignment = TitledBorder.TOP;
			paramPanel = new JPanel();
			paramPanel.setLayout(new BoxLayout(paramPanel, BoxLayout.X_AXIS));
			paramPanel.setAlignmentY(Component.TOP_ALIGNMENT);
			paramPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			paramPanel.setBorder(new CompoundBorder(new TitledBorder(null, loginTabTitle, TitledBorder.LEFT,
					loginTabAlignment), dialog.emptyBorder));
			final JPanel loginPanel = paramPanel;
			loginPanel.setBounds(10, 10, 380, 135);
			loginPanel.setLayout(null);
			centerPanel.add(loginPanel);

			/* *** Username Password Panel *** */

			final JLabel serverUrlLabel = new JLabel("Server URL:");
			final JLabel userIdLabel = new JLabel("User ID:");
			final JLabel passwordLabel = new JLabel("Password:");

			serverUrlLabel.setBounds(10, 25, 140, 20);
			userIdLabel.setBounds(10, 50, 140, 20);
			passwordLabel.setBounds(10, 75, 140, 20);

			this.serverUrlField = new JTextField("");
			this.userIdField = new JTextField("");
			this.passwordField = new JPasswordField("");

			this.serverUrlField.setBounds(140, 25, 230, 20);
			this.userIdField.setBounds(140, 50, 155, 20);
			this.passwordField.setBounds(140, 75, 155, 20);

			loginPanel.add(serverUrlLabel);
			loginPanel.add(userIdLabel);
			loginPanel.add(passwordLabel);
			loginPanel.add(this.serverUrlField);
			loginPanel.add(this.userIdField);
			loginPanel.add(this.passwordField);

		}

		/* ****** South Panel ******* */

		southPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

		this.connectButton = new JButton("Connect");
		final JButton cancelButton = new JButton("Cancel");
		this.connectButton.setPreferredSize(new Dimension(120, 30));
		cancelButton.setPreferredSize(new Dimension(120, 30));

		// To enable reporting of missing information
		this.serverUrlField.addKeyListener(new ServerUrlKeyListener(this));
		this.userIdField.addKeyListener(new UserIdKeyListener(this));
		this.passwordField.addKeyListener(new PasswordKeyListener(this));

		ConnectionDialog.setButtonIcon(this.connectButton, "images/save.gif");
		ConnectionDialog.setButtonIcon(cancelButton, "images/cross.gif");

		southPanel.add(this.connectButton);
		southPanel.add(cancelButton);

		cancelButton.addActionListener(new CancelListener(this));
		this.connectButton.addActionListener(new ConnectListener(this));

		// Fields are filled after the listeners are attached, but setText fires no key events, so
		// the button state must be synced by hand below; getBaseUrl(false) shows the stored URL
		// without the app suffix.
		this.serverUrlField.setText(settings.getBaseUrl(false));
		this.userIdField.setText(settings.getUserId());
		this.passwordField.setText(settings.getPassword());

		this.updateConnectButton();

		// Blocks here until CancelListener, ConnectListener or the window close button hides or
		// disposes the modal dialog.
		this.setVisible(true);

		return this.connected;
	}

	final boolean applyParameters()
	{
		try
		{
			String url = this.serverUrlField.getText();
			// A missing trailing slash is appended before parsing, so text "x" becomes "x/", while
			// text already ending in "/" is kept.
			if (!url.endsWith("/"))
			{
				url = url + "/";
			}

			this.settings.setServerUrl(new URL(url));
		}
		catch (final MalformedURLException e)
		{
			// On a malformed URL nothing is written to settings, and false keeps the dialog open.
			MiscUtils.showError(this.getParent(), "Server URL is not valid. " + e.getMessage());
			return false;
		}

		// User ID and password are copied only after the URL has parsed.
		this.settings.setUserId(this.userIdField.getText());
		this.settings.setPassword(new String(this.passwordField.getPassword()));
		return true;
	}
}
