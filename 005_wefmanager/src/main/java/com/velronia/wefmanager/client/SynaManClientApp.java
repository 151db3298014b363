/*
 * Main window of the client. The constructor reads -tbar (window title) and -conp (encrypted
 * credentials) from the command line. Showing the frame does the real startup: unless credentials
 * were restored, authenticate fills the settings from user Preferences, shows AuthDialog, and then
 * saves or clears the preferences. After that the window icon is fetched from the server,
 * MainPanel is loaded and the menus are built. Closing the window or cancelling the login calls
 * exitApplication, which updates ClientState and ends the JVM.
 */
package com.velronia.wefmanager.client;

import com.velronia.common.util.CommonUtils;
import com.velronia.common.util.log.LogWriter;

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

public class SynaManClientApp extends JFrame {

 /**
  * Preference keys under the user root; the values written to them by authenticate persist across
  * runs.
  */
 private static final String SERVER_SETTINGS_SERVER = "com.velronia.synaman.client/SynaMan/serverHost";

 private static final String SERVER_SETTINGS_USERID = "com.velronia.synaman.client/SynaMan/userId";

 private static final String SERVER_SETTINGS_PASSWORD = "com.velronia.synaman.client/SynaMan/userPass";

 private static final String SERVER_SETTINGS_REMEMBER = "com.velronia.synaman.client/SynaMan/remember";

 private MainPanel contentPanel;

 static {
  // Runs once when the class loads, before any of this frame's components exist; if it fails, the
  // message is printed and the default look and feel stays.
  try {
   String lnfClassName = null;
   lnfClassName = UIManager.getSystemLookAndFeelClassName();
   UIManager.setLookAndFeel(lnfClassName); // set the look and feel of this  
   // computer
  } catch (Exception e) {
   System.err.println("Cannot install look and feel on this platform:"
     + e.getMessage());
  }
 }

 private JMenuBar menuBar = new JMenuBar();

 private JMenu fileMenu = new JMenu();

 private JMenuItem exitItem = new JMenuItem();

 private JMenu helpMenu = new JMenu();

 private JMenuItem aboutItem = new JMenuItem();

 private StoredServerSettings serverConfig = new StoredServerSettings();

 private String title = "SynaMan Enhanced Browser";

 /**
  * For both options the last occurrence wins; -tbar consumes the following argument, and -conp is
  * read only when a value follows it.
  */
 private SynaManClientApp(String[] args) {

  contentPanel = new MainPanel(this, true /* isRoot */);

  String temp = null;
  for (int i = 0; i < args.length; i++) {
   if (args[i].equals("-tbar")) {
    if (i + 1 < args.length) {
     title = args[i + 1];
     i++;
    }
   }
   if (args[i].equals("-conp")) {
    if (i + 1 < args.length) {
     temp = args[i + 1];
    }
   }
  }

  // The credentials are restored before the frame is shown, so isLoaded decides in setVisible
  // whether the login dialog appears.
  if (temp != null) {
   serverConfig.restoreCredentials(temp);
  }

 }

 public static void main(String argv[]) {
  SynaManClientApp frame = new SynaManClientApp(argv);
  frame.setVisible(true);
 }

 /**
  * ClientState is updated before System.exit, which ends the JVM.
  */
 protected static void exitApplication() {
  ClientState cs = ClientState.getInstance(null);
  cs.update(false);

  System.exit(0);
 }

 protected void processWindowEvent(WindowEvent e) {
  super.processWindowEvent(e);
  if (e.getID() == WindowEvent.WINDOW_CLOSING) {
   exitApplication();
  }
 }

 private boolean authenticate() {

  AuthDialog ip = new AuthDialog(this);

  // A missing key counts as "true", so on a first run the empty stored URL throws
  // MalformedURLException, which is ignored and leaves the server URL unset and its field blank.
  String st = Preferences.userRoot().get(SERVER_SETTINGS_REMEMBER, "true");
  boolean remember = st.equals("true");
  serverConfig.setRemember(remember);
  if (remember) {
   try {
    String serverUrl = Preferences.userRoot().get(SERVER_SETTINGS_SERVER,
      "");
    serverConfig.setServerUrl(new URL(serverUrl)); // may throw an exception
   } catch (MalformedURLException mue) {
   }
   String userid = Preferences.userRoot().get(SERVER_SETTINGS_USERID, "");
   serverConfig.setUserId(userid);

   String password = Preferences.userRoot().get(SERVER_SETTINGS_PASSWORD, "");
   // Only a stored value longer than 16 characters is unscrambled; anything shorter, including the
   // empty default, gives an empty password.
   if (password != null && password.length() > 16) {
    String plainPassword = CommonUtils.unscramble(password, 16);
    serverConfig.setPassword(plainPassword);
   } else {
    serverConfig.setPassword("");
   }
  }

  Session session = serverConfig.getSession();
  session.setActive(false);

  // Blocks until the modal dialog is hidden; by then a confirmed dialog has already written its
  // values into serverConfig.
  boolean confirmed = ip.showConnectionDialog(serverConfig);
  if (confirmed == false) {
   exitApplication();
   return false;
  }

  // With remember on, the URL without "app", the user ID and the scrambled password are saved;
  // otherwise all of them are cleared and remember is stored as "false", so the next run starts
  // blank.
  if (serverConfig.isRemember()) {
   Preferences.userRoot().put(SERVER_SETTINGS_SERVER,
     serverConfig.getBaseUrl(false));
   Preferences.userRoot().put(SERVER_SETTINGS_USERID,
     serverConfig.getUserId());
   String pass = serverConfig.getPassword();
   Preferences.userRoot().put(SERVER_SETTINGS_PASSWORD,
     CommonUtils.scramble(pass, 16));
   Preferences.userRoot().put(SERVER_SETTINGS_REMEMBER, "true");
  } else {
   Preferences.userRoot().put(SERVER_SETTINGS_SERVER, "");
   Preferences.userRoot().put(SERVER_SETTINGS_USERID, "");
   Preferences.userRoot().put(SERVER_SETTINGS_PASSWORD, "");
   Preferences.userRoot().put(SERVER_SETTINGS_REMEMBER, "false");
  }

  return true;

 }

 /**
  * All startup work runs only for true and before the frame itself is shown; false just hides the
  * frame.
  */
 public void setVisible(boolean visibility) {

  if (visibility == true) {
   if (!serverConfig.isLoaded()) {
    boolean success = authenticate();
    if (!success) {
     // the user cancelled the authentication dialog
     return;
    }
   }

   SynaManClientApp mainFrame = this;

   if (serverConfig != null && mainFrame.serverConfig.getServerUrl() != null) {
    try {
     String fileName = "images/ebLogo.gif";
     String mySystemResource = mainFrame.serverConfig.getServerUrl().
       toString() + fileName;
     URL url = new URL(mySystemResource);
     ResourceLoader.getInstance().setBaseUrl(url);

     fileName = "/" + fileName;
     ImageIcon opscIcon = ResourceLoader.getInstance().getIcon(fileName);
     if (opscIcon != null) {
      mainFrame.setIconImage(opscIcon.getImage());
     }
    } catch (Exception e) {
     LogWriter.log(30000, mainFrame, "Error loading ebLogo.gif file");
    }
   }

   // MainPanel is told whether the credentials came from the command line rather than the dialog.
   contentPanel.load(serverConfig, serverConfig.isLoaded());
   mainFrame.getContentPane().add(contentPanel);

   mainFrame.setTitle(mainFrame.title);

   SynaManClientApp synaManClientApp = mainFrame;
   synaManClientApp.fileMenu.setText("File");
   synaManClientApp.exitItem.setText("Exit");
   synaManClientApp.exitItem.addActionListener(new ExitAction(
     synaManClientApp));
   synaManClientApp.helpMenu.setText("Help");
   synaManClientApp.aboutItem.setText("About");
   synaManClientApp.fileMenu.add(synaManClientApp.exitItem);
   synaManClientApp.helpMenu.add(synaManClientApp.aboutItem);
   synaManClientApp.menuBar.add(synaManClientApp.fileMenu);
   synaManClientApp.setJMenuBar(synaManClientApp.menuBar);

   mainFrame.pack();

   CommonUtils.centerWindow(mainFrame, null);

   contentPanel.refreshControls();

   ClientState cs = ClientState.getInstance(null);
   cs.update();

  } // if visibility is true

  // Reached only after a successful login when showing, so a cancelled login never displays the
  // frame.
  super.setVisible(visibility);

 }

}
