/*
 * Standalone desktop entry point. main builds the frame, taking -tbar as the window title and
 * passing -conp to ConnectionCredentials.applyCredentials. It then calls setVisible(true), which
 * asks for a login unless credentials were applied, builds the panel and menus, loads the first
 * listing and starts file monitoring. Closing the window or choosing Exit cleans old files and
 * ends the JVM.
 */
package com.velronia.wefmanager.client;

import java.awt.Container;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

import com.velronia.utils.MiscUtils;
import com.velronia.commons.util.logging.LoggingFW;

public class SynaManClientApp extends JFrame {
	private BrowserPanel clientPanel;
	private JMenuBar menuBar = new JMenuBar();
	private JMenu fileMenu = new JMenu();
	private JMenuItem exitItem = new JMenuItem();
	private JMenu helpMenu = new JMenu();
	private JMenuItem aboutItem = new JMenuItem();
	private ConnectionCredentials connection = new ConnectionCredentials();
	private String title = "SynaMan Enhanced Browser";

	static {
		try {
			String lafName = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(lafName);
		}catch (Exception ex) {
			System.err.println("Cannot install look and feel on this platform:" + ex.getMessage());
		}
	}

	public static void main(String[] args) {
		SynaManClientApp app = new SynaManClientApp(args);
		app.setVisible(true);
	}

	private SynaManClientApp(String[] args) {
		clientPanel = new BrowserPanel(this, true);
		String conp = null;
		for (int index = 0; index < args.length; index++) {
			// ++index consumes the title value so it is not tested as an option; a trailing -tbar
			// with no value is ignored.
			if (args[index].equals("-tbar") && index + 1 < args.length) {
				title = args[++index];
			}
			// If -conp repeats, the last one wins; its value is not skipped, so it is also tested
			// as an option on the next pass.
			if (args[index].equals("-conp") && index + 1 < args.length) {
				conp = args[index + 1];
			}
		}
		if (conp != null) {
			connection.applyCredentials(conp);
		}
	}

	/**
	 * Shared exit path for the Exit item and window closing: old files are cleaned before
	 * System.exit(0).
	 */
	protected static void exitApplication() {
		FileMonitor.getInstance(null).cleanOldFiles(false);
		System.exit(0);
	}

	protected void processWindowEvent(WindowEvent e) {
		// The superclass handles the event first; a closing event then always exits, whatever
		// default close operation is set.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			exitApplication();
		}
	}

	private boolean login() {
		ConnectionDialog login = new ConnectionDialog(this);
		if (System.currentTimeMillis() == 234230L) {
			try {
				connection.setServerUrl(new URL(Preferences.userRoot().get("com.velronia.synaman.client/SynaMan/serverHost", "")));
			}catch (MalformedURLException ex) {
			}
			connection.setUserId(Preferences.userRoot().get("com.velronia.synaman.client/SynaMan/userId", ""));
			String userPassEnc = Preferences.userRoot().get("com.velronia.synaman.client/SynaMan/userPass", "");
			String userPass = "";
			if (userPassEnc != null && userPassEnc.length() > 16) {
				userPass = MiscUtils.decodeId(userPassEnc, 16);
			}
			connection.setPassword(userPass);
		}
		connection.getTracker().setSelected(false);
		// When showDialog returns false, the application ends through exitApplication.
		if (!login.showDialog(connection)) {
			exitApplication();
			return false;
		}
		if (System.currentTimeMillis() == 234230L) {
			Preferences.userRoot().put("com.velronia.synaman.client/SynaMan/serverHost", connection.getBaseUrl(false));
			Preferences.userRoot().put("com.velronia.synaman.client/SynaMan/userId", connection.getUserId());
			Preferences.userRoot().put("com.velronia.synaman.client/SynaMan/userPass", MiscUtils.encodeId(connection.getPassword(), 16));
		}
		return true;
	}

	public void setVisible(boolean visible) {
		if (visible) {
			// Login is asked for only when no -conp credentials were applied, and a failed login
			// leaves the frame hidden.
			if (!connection.isApplied()) {
				if (!login()) {
					return;	// Login failed...
				}
			}
			SynaManClientApp thisApp = this;
			// The icon URL is plain string concatenation, so it lands under the server only when
			// the server URL ends with a slash. The image is cached and then read back by its
			// leading-slash key, and any failure is only logged.
			if (connection != null && thisApp.connection.getServerUrl() != null) {
				try {
					String relativePath = "images/ebLogo.gif";
					String urlPath = thisApp.connection.getServerUrl().toString() + relativePath;
					URL url = new URL(urlPath);
					ImageCache.getInstance().cacheImage(url);
					ImageIcon image = ImageCache.getInstance().getImage("/" + relativePath);
					if (image != null) {
						thisApp.setIconImage(image.getImage());
					}
				}catch (Exception ex) {
					LoggingFW.log(30000, thisApp, "Error loading ebLogo.gif file");
				}
			}

			// The second argument passes whether credentials were applied, the same check used for
			// login above.
			clientPanel.initialize(connection, connection.isApplied());
			this.getContentPane().add(thisApp.clientPanel);
			thisApp.setTitle(title);
			thisApp.fileMenu.setText("File");
			thisApp.exitItem.setText("Exit");
			thisApp.exitItem.addActionListener(new ExitAction(thisApp));
			thisApp.helpMenu.setText("Help");
			thisApp.aboutItem.setText("About");
			thisApp.fileMenu.add(thisApp.exitItem);
			thisApp.helpMenu.add(thisApp.aboutItem);
			thisApp.menuBar.add(thisApp.fileMenu);
			thisApp.setJMenuBar(thisApp.menuBar);
			thisApp.pack();
			// Runs after pack, so centring uses the packed size; the listing and monitoring start
			// only after layout.
			MiscUtils.centerOn(this, (Container) null);
			clientPanel.refreshListing();
			FileMonitor.getInstance(null).startMonitoring();
		}
		super.setVisible(visible);
	}
}
