package com.velronia.wefmanager.users;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfigBase;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.bean.NotificationBean;
import com.velronia.wefmanager.util.MailStoragePaths;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserManager extends XmlConfigBase {
  
	/**
	 * Read once when the class loads. Changing the system property afterwards has no effect.
	 */
	public static final String templateUserName = System.getProperty("SynaMan.Template.UserName", "TEMPLATE_USER");
  
	private static UserManager instance = null;

  // An array of UserHolder objects
  private List users = new ArrayList();

  // An array of FolderHolder objects
  private List sharedFolders = new ArrayList();

  public static UserManager getInstance() {
    if ( null == instance )
      instance = new UserManager();
    return instance;
  }

  private UserManager() {
    // Loading must come first so the sync can see which security manager users already have a
    // mapping entry.
    loadConfig();
    syncUsersWithSecurityManager();
  }

  // If user exists then
  // oldLogin is the current user name - used to rename the user and update
  // mappings
  // login is the new/current user name
  // returns true if user is being created
  public boolean addOrModifyUser(String name, String oldLogin, String login, String password, String email, int browserType, String homePath) {
    // This overload uses the login as the primary email.
    return addOrModifyUser(name, oldLogin, login, password, email, login, browserType, homePath);
  }

  // If user exists then
  // oldLogin is the current user name
  // login is the new/current user
  // returns true if user is being created
  public boolean addOrModifyUser(String name, String oldLogin, String login, String password, String email, String emailPrimary, int browserType, String homePath) {

    // Is it a new or existing user?
    UserHolder myUser = fetchUserByLogin(oldLogin);

    // If no, then create a new user
    if (null == myUser) {

      // Convert to all small case
      login = login.toLowerCase();

      // Create new user
      com.velronia.sradef.config.SecurityManager.getInstance().addUser(login, password, email, 1);
      
      // Save security information
      com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
      
      myUser = new UserHolder();
      myUser.setLogin(login);
      myUser.setFullName(name);
      myUser.setBrowserType(browserType);
      myUser.setEmail(emailPrimary);

      // Set home path and then fill-up the home directory
      myUser.setHomePath(homePath);
      if ( null != homePath && homePath.trim().length() > 0 ) {
        new File(homePath).mkdirs();
        populateHomeFromTemplate(myUser);
      }

      users.add(myUser);

      // Save information to disk
      save();
      
			// Assign shared folders based on settings applied to user name TEMPLATE_USER
			boolean done = associateSharedFoldersBasedOnRootUser(login);
			if (done)
				save();
    	  
			if (done)
				LoggingFW.log(20000, this, "A new user created: " + login + ". Shared folder assigned based on " + templateUserName);
      
      return true;
    }

    // if yes, modify user
    else {

      myUser.setFullName(name);
      myUser.setLogin(login);
      myUser.setBrowserType(browserType);
      myUser.setHomePath(homePath);
      // When the new login equals emailPrimary, ignoring case, the stored email is left unchanged.
      if (!login.equalsIgnoreCase(emailPrimary))
        myUser.setEmail(emailPrimary);

      // Update password
      if (null != password && password.trim().length() != 0) {
        // The password is changed under oldLogin because the account is renamed only further down;
        // moving the rename above this would leave alterPwd looking for a name that no longer
        // exists.
        com.velronia.sradef.config.SecurityManager.getInstance().alterPwd(oldLogin, password, "");
        com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
      }

      // Update user name
      if (login.trim().length() > 0 && !login.trim().equalsIgnoreCase(oldLogin.trim())) {

        // Update account name with Security Manager
        com.velronia.sradef.config.SecurityManager.getInstance().alterUserId(oldLogin, login);
        com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
      }

      save();

      return false;
    }
  }

  // Copies the folder mappings of the template user to the given user.
  // Returns true if both the template user and the given user exist
  private boolean associateSharedFoldersBasedOnRootUser(String login) {
    String templateLogin = templateUserName;
    // Copying the template user's mappings onto itself is refused.
    if (templateLogin == null || login == null || templateLogin.equalsIgnoreCase(login))
      return false;

    UserHolder templateUser = fetchUserByLogin(templateLogin);
    UserHolder newUser = fetchUserByLogin(login);
    if (templateUser == null || newUser == null)
      return false;

    // Mappings whose folder no longer resolves are skipped. True is still returned when the
    // template has no mappings at all.
    List folderMappings = templateUser.getFolderMappings();
    for (int i = 0; i < folderMappings.size(); i++) {
      UserFolder uf = (UserFolder) folderMappings.get(i);
      FolderHolder folder = getInstance().fetchFolderByPk(uf.getSharedFolderNamePk(), templateUser);
      if (folder != null)
        newUser.addFolder(folder, uf.isAllowRead(), uf.isAllowWrite(), uf.isIncludeFolders());
    }
    return true;
  }
 
  public void addSharedFolder(String pkName, String sharedName, boolean publicRead, boolean publicWrite) {
    sharedFolders.add(new FolderHolder(pkName, sharedName, publicRead, publicWrite));
  }

  public int assignHomeDirectoryToEveryUser() {
    int processed = 0;
    for (int i = 0; i < users.size(); i++) {
      // A user counts as processed whenever the path was blank. The new path can still be "" when
      // userHomeRoot is not configured.
      if (((UserHolder) users.get(i)).getHomePath() == null || ((UserHolder) users.get(i)).getHomePath().trim().length() == 0) {
        ((UserHolder) users.get(i)).setHomePath(calculateHomeDirectoryPath(((UserHolder) users.get(i)).getLogin(), true));
        populateHomeFromTemplate((UserHolder) users.get(i));
        processed++;
      }
    }
    return processed;
  }

  public String associateFolderToUser(String userId, String folderPk, boolean allowRead, boolean allowWrite) {
    UserHolder user = fetchUserByLogin(userId);
    // The folder is resolved before the user is checked. A null user is tolerated here, and only
    // the home folder key logs in that case.
    FolderHolder folder = fetchFolderByPk(folderPk, user);
    if ( null == user )
      return "Invalid user specified";

    if ( null == folder )
      return "Invalid folder specified";

    UserFolder userFolder = null;

    for (int i = 0; i < user.getFolderMappings().size(); i++) {
      if (((UserFolder) user.getFolderMappings().get(i)).getSharedFolderNamePk().equals(folder.getPkNameNeverNull())) {
        userFolder = (UserFolder) user.getFolderMappings().get(i);
        break;
      }
    }

    // A new mapping keeps UserFolder's default for includeFolders, and an existing one keeps its
    // current value. Nothing is saved here, so callers must call save().
    if (null == userFolder) {
      userFolder = new UserFolder();
      userFolder.setSharedFolderNamePk(folder.getPkNameNeverNull());
      user.getFolderMappings().add(userFolder);
    }

    userFolder.setAllowRead(allowRead);
    userFolder.setAllowWrite(allowWrite);

    return null;

  }

  /**
   * Caculate home directory
   * 
   * @param create
   *            boolean set to true if to create the directory
   */
  public String calculateHomeDirectoryPath(String userName, boolean create) {

    // Assign default path - if user root is specified
    String userHomeRoot = AppConfig.getInstance().getStringValue("userHomeRoot");
    // Example: a userHomeRoot of "/data/homes" and user "alice" give the absolute path of
    // "/data/homes/alice".
    if (userHomeRoot.trim().length() > 0) {
      File f = new File(userHomeRoot, userName);
      if (create)
        if (!f.exists()) {
          // A failed mkdirs is only logged, and the path is returned anyway.
          if (!f.mkdirs()) {
            LoggingFW.log(40000, this, "Unable to create " + f.getAbsolutePath() + ", which refers to the home directory for " + userName);
          }
        }
      LoggingFW.log(10000, "UserManager", "Caculated home path: " +  f.getAbsolutePath());
      return f.getAbsolutePath();
    }
    
    // An empty string, not null, means "no home directory".
    LoggingFW.log(10000, "UserManager", "No home path specified. Will be ignored.");
    return "";
  }

  /**
   * Populate user's home folder from template
   * 
   * @param user UserHolder
   */
  private void populateHomeFromTemplate(UserHolder user) {
    
    // Each line of this file is "source" or "source|target". The target is relative to the user's
    // home directory. Without a target, the file keeps its own name in the home root.
    File templateFile = new File(StaticConfig.getInstance().getConfigFolder(), "UserHomeTemplate.txt");

    // Create a default user home template file
    if ( !templateFile.exists() ) {

      File placeHolderFile = templateFile;

      // Also, create this ReadMe.htm file
      File readmeFile = new File(StaticConfig.getInstance().getConfigFolder() + FileUtil.fileSeparator + "ReadMe.htm");
      // When no template exists, it is created holding a single line, the ReadMe path. New homes
      // then receive a copy of ReadMe.htm.
      if (FileUtil.writeTextFile(placeHolderFile, readmeFile.getAbsolutePath())) {
        
        // Do not create this file if the configuration indicates we should not
        if ( AppConfig.getInstance().getBooleanValue("SkipReadMe") == false ) {
          StringBuffer buff = new StringBuffer();
          String n = "\r\n";
          buff.append("<html><body>" + n);
          buff.append("<h1>Usage tips</h1><ul><li>Login to the web interface using any browser</li>" + n);
          buff.append("<li>Navigate to the desired file</li>" + n);
          buff.append("<li>Double click a file to download</li>" + n);
          buff.append("<li>Click the right mouse button to see additional options</li>" + n);
          buff.append("<li>Optionally, upload files to the server</li>" + n);
          buff.append("<li>Create public links for other users to upload and/or download files. <a href=\"http://videos.vendor.example/PublicLinksVideo.htm\" target=\"_blank\">Watch a video</a> on this topic</li>" + n);
          buff.append("</body></html>" + n);
          FileUtil.writeFile(readmeFile, buff.toString().getBytes());
        }
      }
    }

    try {
      FileReader fw = new FileReader(templateFile);
      LineNumberReader fr = new LineNumberReader(fw);
      String str;
      while ((str = fr.readLine()) != null) {
        TokenList tokens = new TokenList(str, "|");

        // Determine source
        File source = new File(tokens.getToken(0));
        // Sources missing on disk are skipped silently.
        if (source.exists()) {
          File target;
          if (tokens.size() >= 2) {
            target = new File(user.getHomeDirectory(), tokens.getToken(1));

            // Create the neccesary directory
            target.getParentFile().mkdirs();
          } else
            target = new File(user.getHomeDirectory(), source.getName());

          // Now copy the file
          FileUtil.copyFile(source, target);
        }
      }
      fr.close();
      fw.close();
    } catch (IOException e) {
      LoggingFW.log(40000, this, e.getMessage(), e);
    }
  }

  // ///////////////////////
  // ///// Private Methods
  // ///////////////////////
 
  /**
   * This method ensures that the users known to the security manager are
   * also present in the list of users with mappings
   */
  private void syncUsersWithSecurityManager() {
    // Any login known to the security manager but absent from the mapping file gets a bare entry
    // with no folders. The file is rewritten only if at least one entry was added.
    String[] allUsers = com.velronia.sradef.config.SecurityManager.getInstance().getAllUsers();
    if ( allUsers == null ) return;
    boolean modified = false;
    for (int i = 0; i < allUsers.length; i++) {
      UserHolder u = fetchUserByLogin(allUsers[i]);
      if (null == u) {
        u = new UserHolder();
        u.setLogin(allUsers[i]);
        users.add(u);
        modified = true;
      }
    }
    if (modified)
      save();
  }

 /**
  * Fetch Share folder
  */
  public FolderHolder fetchFolderByPk(String folderPk, HttpServletRequest req) {
    SynaManUserIdentifier sui = new SynaManUserIdentifier();
    return fetchFolderByPk(folderPk, sui.getUserCurrentUserId(req));
  }

  public FolderHolder fetchFolderByPk(String folderPk, String userName) {
    UserHolder u = fetchUserByLogin(userName);
    return fetchFolderByPk(folderPk, u);
  }


  /**
   * This function is invoked to return the FolderHolder object with the given
   * primary key.
   * 
   * Returns null if no such folder is found
   */
  public FolderHolder fetchFolderByPk(String folderPk, UserHolder user) {

    if (folderPk == null)
      return null;

    // Strip a trailing dollar sign
    if (folderPk.endsWith("$"))
      folderPk = folderPk.substring(0, folderPk.length() - 1);

    // Handle the Home Folder identifier
    if (folderPk.equals("SYNAMAN_USER_HOME")) {
    	// With no user, the home key falls through to the shared-folder search and normally ends
    	// in null.
    	if (user != null)
    		return user.getFolderHolderForHome();
    	else
    		LoggingFW.log(40000, this, "User is null when fetching folderPk. ", new Throwable());
    }

    // Look the folder up among the shared folders
    for (int i = 0; i < sharedFolders.size(); i++) {
      // Shared folder keys match case-sensitively here, unlike getFolderByName and isPublicFolder.
      if (((FolderHolder) sharedFolders.get(i)).getPkNameNeverNull().equals(folderPk)) {
        return (FolderHolder) sharedFolders.get(i);
      }
    }

    // Temporary folder is treated specially since it is not a shared folder
    if (folderPk.equals("tmp4smtp")) {
      FolderHolder f = new FolderHolder();
      f.setCreatedOn(System.currentTimeMillis());
      f.setPath(new File(MailStoragePaths.getInstance().getFolderPath(1)).getAbsolutePath());
      f.setPkName("tmp4smtp");
      f.setPublicRead(false);
      f.setPublicWrite(false);
      f.setSharedName("tmp4smtp");
      return f;
    }

    // No folder matches the given key
    return null;
  }

  /**
   * Fetch user information based on the user name key word is not case
   * sensative
   * 
   * @param name
   *            Login of the user to look for
   * @return User if the searched user is found, otherwise returns null *
   */
  public UserHolder fetchUserByLogin(String name) {
    for (int i = 0; i < users.size(); i++) {
      // Logins are compared ignoring case. Each lookup is a linear scan.
      if (((UserHolder) users.get(i)).getLogin().equalsIgnoreCase(name))
        return (UserHolder) users.get(i);
    }
    return null;
  }

  public FolderHolder getFolderByName(String folderName) {
    for (int i = 0; i < sharedFolders.size(); i++) {
      if (((FolderHolder) sharedFolders.get(i)).getPkNameNeverNull().equalsIgnoreCase(folderName))
        return (FolderHolder) sharedFolders.get(i);
    }
    return null;
  }

  /**
   * Returns list of share folders
   * 
   * @return List
   */
  public List getFolders() {
    // This returns the live list, so changes made by callers affect the manager directly and are
    // written on the next save().
    return sharedFolders;
  }

  /**
   * Returns list of public folders (i.e. allowing either public read or
   * write access)
   * 
   * @return List
   */
  public List getPublicFolders() {
    List v = new ArrayList();
    for (int i = 0; i < sharedFolders.size(); i++)
      if (((FolderHolder) sharedFolders.get(i)).isPublicRead() || ((FolderHolder) sharedFolders.get(i)).isPublicWrite())
        v.add((FolderHolder) sharedFolders.get(i));
    return v;
  }

  public boolean isPublicFolder(String folderName) {
    for (int i = 0; i < sharedFolders.size(); i++)
      if (((FolderHolder) sharedFolders.get(i)).getPkNameNeverNull().equalsIgnoreCase(folderName))
        if (((FolderHolder) sharedFolders.get(i)).isPublicRead() || ((FolderHolder) sharedFolders.get(i)).isPublicWrite())
          return true;
    return false;
  }

  /**
   * The file name is appended with no separator, so the config folder string must already end in
   * one.
   */
  private static String getUserMappingsPath() {
    return StaticConfig.getInstance().getConfigFolder() + "UserMappings.xml";
  }

  /**
   * Count the number of users associated to this folder
   * 
   * @param folderPk
   *            Primary key of the folder
   * @return Number of users associated to this folder
   */
  public int getUserCountForOneFolder(String folderPk) {
    int counter = 0;

    for (int i = 0; i < users.size(); i++) {
      for (int j = 0; j < ((UserHolder) users.get(i)).getFolderMappings().size(); j++) {
        if (((UserFolder) ((UserHolder) users.get(i)).getFolderMappings().get(j)).getSharedFolderNamePk().equals(folderPk))
          counter++;
      }
    }

    return counter;
  }

  public List getUsers() {
    // This returns the live list, so changes made by callers affect the manager directly.
    return users;
  }

  /**
   * Load the configuration file into memory
   * 
   * @return true on success, false other wise
   */

  private boolean loadConfig() {

    // In case if the config file is missing, restore from backup
    restoreLastBackup(getUserMappingsPath());

    // If backup is also missing, return
    if ( false == (new File(getUserMappingsPath())).exists() ) return false;

    // At this point, read the document back from the XML file
    if ( readConfigFile(getUserMappingsPath()) == false ) return false;
      
    // The lists are cleared only after the file has been read. If the file is missing or
    // unreadable, the users and folders already in memory are kept.
    users.clear();
    sharedFolders.clear();

    try {
      UserFolder uf;
      FolderHolder fh;
      UserHolder uh;
      Set folderSet = new HashSet();
      Set userSet = new HashSet();

      Node n;

      // Fetch shared folders

      if ( (n = goDeepAndGetElementNode("sharedFolders", 2)) != null ) {

        // Add the sharedFolder entries one by one
        NodeList nl = n.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
          Node n1 = nl.item(i);
          if (n1.getNodeType() == Node.ELEMENT_NODE) {
            fh = new FolderHolder();

            // A missing or non-numeric createdOn leaves the holder's default value rather than
            // failing the load.
            try {
              fh.setCreatedOn(Long.parseLong(getEmbeddedNodeValue(n1, "createdOn")));
            } catch (NumberFormatException e) {
            }

            fh.setPath(getEmbeddedNodeValue(n1, "path").trim());
            fh.setSharedName(getEmbeddedNodeValue(n1, "sharedName").trim());
            fh.setPkName(getEmbeddedNodeValue(n1, "pkName").trim());
            fh.setPublicRead(getEmbeddedNodeValue(n1, "publicRead").equals("true"));
            fh.setPublicWrite(getEmbeddedNodeValue(n1, "publicWrite").equals("true"));

            // Fetch any notifications specified with this shared folder
            Node n2;
            if ( (n2 = goDeepAndGetElementNode(n1, "notifications", 2)) != null) {
              NodeList nl2 = n2.getChildNodes();
              for (int i2 = 0; i2 < nl2.getLength(); i2++) {
                Node n3 = nl2.item(i2);
                if (n3.getNodeType() == Node.ELEMENT_NODE) {
                  Element ele = (Element) nl2.item(i2);
                  NotificationBean notif = new NotificationBean();
                  notif.setEmail(ele.getAttribute("email"));
                  notif.setDownload(ele.getAttribute("download").equals("true"));
                  notif.setUpload(ele.getAttribute("upload").equals("true"));
                  fh.getNotifications().add(notif);
                }
              }
            }

            // Folders without a primary key and duplicates are skipped
            if ( fh.getPkName().trim().length() != 0 && folderSet.contains(fh.getPkName()) == false ) {
            	sharedFolders.add(fh);
              folderSet.add(fh.getPkName());
            }
          }
        }
      }

      // Fetch user information

      if ( (n = goDeepAndGetElementNode("users", 2)) != null) {

        // Add the user entries one by one
        NodeList nl = n.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
          Node n1 = nl.item(i);
          if (n1.getNodeType() == Node.ELEMENT_NODE) {
            String login = getEmbeddedNodeValue(n1, "login");
            if ( login.trim().length() == 0 ) {
              // If login id is missing, then the user should not be loaded at all
            } else {
              uh = new UserHolder();
              uh.setLogin(login);
              uh.setFullName(getEmbeddedNodeValue(n1, "fullName").trim());
              uh.setEmail(getEmbeddedNodeValue(n1, "email").trim());
              uh.setHomePath(getEmbeddedNodeValue(n1, "homePath").trim());
              // A non-numeric bt value throws here. The outer catch then ends the load and leaves
              // both lists holding only the entries read so far.
              uh.setBrowserType(Integer.parseInt(getEmbeddedNodeValue(n1, "bt", "0")));
              uh.setPlex(getEmbeddedNodeValue(n1, "plex").equals("true"));

              // Now that uh is set, populate user folder
              Node n2;
              if ( (n2 = goDeepAndGetElementNode(n1, "userFolders", 2) ) != null ) {
                NodeList nl2 = n2.getChildNodes();
                for (int i2 = 0; i2 < nl2.getLength(); i2++) {
                  Node n3 = nl2.item(i2);
                  if (n3.getNodeType() == Node.ELEMENT_NODE) {
                    Element ele = (Element) nl2.item(i2);
                    uf = new UserFolder();
                    uf.setUserLogin(uh.getLogin());
                    uf.setAllowRead(ele.getAttribute("allowRead").equals("true"));
                    uf.setAllowWrite(ele.getAttribute("allowWrite").equals("true"));
                    uf.setIncludeFolders(ele.getAttribute("includeFolders").equals("true"));
                    uf.setSharedFolderNamePk(ele.getAttribute("sharedName"));
                    uh.getFolderMappings().add(uf);
                  }
                }
              }

              // Duplicates are detected by the exact login string, so logins that differ only in
              // case are both kept. The first occurrence in the file wins.
              if (userSet.contains(uh.getLogin()) == false) {
                users.add(uh);
                userSet.add(uh.getLogin());
              }
            }
          }
        }
      }

      // This requires UserHolder to be Comparable, or the cast inside the sort throws.
      Collections.sort(users);

      return true;
    } catch (Exception e) {
      LoggingFW.log(40000, this, e.getMessage());
    }

    return false;
  }

  /**
   * Reload configuration file.
   */
  public void reloadXML() {
    loadConfig();
  }

  public void removeFolder(String folderPk) {

    // Remove mapping from all users
    for (int i = 0; i < users.size(); i++) {
      List folderMappings = ((UserHolder) users.get(i)).getFolderMappings();
      // The loop runs backwards so that removing an entry does not shift an unvisited one into the
      // current index.
      for (int j = folderMappings.size() - 1; j >= 0; j--) {
        if (((UserFolder) folderMappings.get(j)).getSharedFolderNamePk().equals(folderPk))
          folderMappings.remove(j);
      }
    }

    // Now remove from the list of shared folders
    for (int i = 0; i < sharedFolders.size(); i++) {
      if (((FolderHolder) sharedFolders.get(i)).getPkNameNeverNull().equals(folderPk)) {
        sharedFolders.remove(i);
        break;
      }
    }
  }

  /**
   * Remove a user
   * 
   * @param userName
   * @param performSave
   * @return true if the user was found and removed
   */
  public boolean removeUser(String userName, boolean performSave) {
    for (int i = 0; i < users.size(); i++) {
      if (((UserHolder) users.get(i)).getLogin().equals(userName)) {
        users.remove(i);
        // Without performSave, the user leaves only the in-memory list. The security manager and
        // the file are untouched.
        if (performSave) {
          save();
          com.velronia.sradef.config.SecurityManager.getInstance().removeUser(userName);

          // Save config
          com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Write the shared folders and users to the user mappings file
   */
  public synchronized boolean save() {

    // The local users shadows the field, so the user list is reached through this.users below.
    Node root, shareFolders, users, sharedFolderNode, userNode;
    LoggingFW.log(10000, this, "About to a save user config file. File name is " + getUserMappingsPath());

    // First build the document
    document = createNewDocument();

    // Create the Configuration parent node
    root = document.createElement("Configuration");
    document.appendChild(root);

    // Now proceed with shared folders
    shareFolders = document.createElement("sharedFolders");
    for (int i = 0; i < sharedFolders.size(); i++) {
      sharedFolderNode = document.createElement("sharedFolder");
      // Folders without a shared name are not written, so they disappear after the next reload.
      if ( null == ((FolderHolder) sharedFolders.get(i)).getSharedName() || ((FolderHolder) sharedFolders.get(i)).getSharedName().trim().length() == 0) {

        // No shared name, so this folder is not written

      } else {
        writeFolderElements((FolderHolder) sharedFolders.get(i), sharedFolderNode);

        shareFolders.appendChild(extraPadding(2));
        shareFolders.appendChild(sharedFolderNode);
        // The last child gets shallower padding so the closing tag lines up with its parent.
        shareFolders.appendChild(extraPadding(i == sharedFolders.size() - 1 ? 1 : 2));
      }
    }
    root.appendChild(shareFolders);
    root.appendChild(extraPadding(2));

    // Proceed with users
    users = document.createElement("users");
    for (int i = 0; i < this.users.size(); i++) {

      // Don't save a user whose name is missing.
      if (null == ((UserHolder) this.users.get(i)).getLogin() || ((UserHolder) this.users.get(i)).getLogin().trim().length() == 0) {

        // OK not to write when the user name is missing

      } else {

        userNode = document.createElement("user");
        writeUserElements((UserHolder) this.users.get(i), userNode);

        // Append the details to the parent users node
        users.appendChild(extraPadding(2));
        users.appendChild(userNode);
        users.appendChild(extraPadding(i == this.users.size() - 1 ? 1 : 2));
      }
    }
    root.appendChild(users);
    root.appendChild(extraPadding(0));

    // Now write to a XML file
    saveDocumentWithBackup(getUserMappingsPath());
    return true;
  }

  /**
   * Encode the variables and folder list in the XML Document. The parent node
   * is already set
   */
  private boolean writeFolderElements(FolderHolder f, Node sharedFolderNode) {
    Element pkName, sharedName, path, publicRead, publicWrite, createdOn, notifications, enotif;

    // Write the primary key
    pkName = document.createElement("pkName");
    pkName.appendChild(document.createTextNode(f.getPkNameNeverNull()));

    // Append to sharedFolderNode
    sharedFolderNode.appendChild(extraPadding(3));
    sharedFolderNode.appendChild(pkName);

    // Generate sharedName and write it
    sharedName = document.createElement("sharedName");
    sharedName.appendChild(document.createTextNode(f.getSharedName()));
    sharedFolderNode.appendChild(extraPadding(3));
    sharedFolderNode.appendChild(sharedName);

    // Generate path and write it
    path = document.createElement("path");
    path.appendChild(document.createTextNode(f.getPath()));
    sharedFolderNode.appendChild(extraPadding(3));
    sharedFolderNode.appendChild(path);

    // Generate publicRead and write it
    publicRead = document.createElement("publicRead");
    publicRead.appendChild(document.createTextNode(f.isPublicRead() + ""));
    sharedFolderNode.appendChild(extraPadding(3));
    sharedFolderNode.appendChild(publicRead);

    // Generate publicWrite and write it
    publicWrite = document.createElement("publicWrite");
    publicWrite.appendChild(document.createTextNode(f.isPublicWrite() + ""));
    sharedFolderNode.appendChild(extraPadding(3));
    sharedFolderNode.appendChild(publicWrite);

    // Generate createdOn and write it
    createdOn = document.createElement("createdOn");
    createdOn.appendChild(document.createTextNode(f.getCreatedOn() + ""));
    sharedFolderNode.appendChild(extraPadding(3));
    sharedFolderNode.appendChild(createdOn);

    // Write notifications
    notifications = document.createElement("notifications");
    for (int i = 0; i < f.getNotifications().size(); i++) {
      enotif = document.createElement("notification");
      enotif.setAttribute("email", ((NotificationBean) f.getNotifications().get(i)).getEmail());
      enotif.setAttribute("upload", ((NotificationBean) f.getNotifications().get(i)).isUpload() + "");
      enotif.setAttribute("download", ((NotificationBean) f.getNotifications().get(i)).isDownload() + "");
      notifications.appendChild(extraPadding(4));
      notifications.appendChild(enotif);
      notifications.appendChild(extraPadding(3));
    }
    sharedFolderNode.appendChild(extraPadding(3));
    sharedFolderNode.appendChild(notifications);

    sharedFolderNode.appendChild(extraPadding(2));

    return false;
  }

  /**
   * Encode the variables and account list in the XML Document. The parent node
   * is already set
   */
  private boolean writeUserElements(UserHolder u, Node userNode) {
    Element login, fullName, bt, plex, email, homePath, userFolders, uFolder;

    // Generate user name and write it
    login = document.createElement("login");
    login.appendChild(document.createTextNode(u.getLogin()));
    userNode.appendChild(extraPadding(3));
    userNode.appendChild(login);
    userNode.appendChild(extraPadding(3));

    // Generate full name and write it
    fullName = document.createElement("fullName");
    fullName.appendChild(document.createTextNode(u.getFullName()));
    userNode.appendChild(fullName);
    userNode.appendChild(extraPadding(3));

    // Write browser type
    bt = document.createElement("bt");
    bt.appendChild(document.createTextNode(u.getBrowserType() + ""));
    userNode.appendChild(bt);
    userNode.appendChild(extraPadding(3));

    // Write plex flag
    plex = document.createElement("plex");
    plex.appendChild(document.createTextNode(u.isPlex() + ""));
    userNode.appendChild(plex);
    userNode.appendChild(extraPadding(3));

    // If email and login are different, write email
    if ( !u.isEmailSameAsLogin() ) {
      email = document.createElement("email");
      email.appendChild(document.createTextNode(u.getEmail()));
      userNode.appendChild(email);
      userNode.appendChild(extraPadding(3));
    }

    // write home path
    homePath = document.createElement("homePath");
    homePath.appendChild(document.createTextNode(u.getHomePath()));
    userNode.appendChild(homePath);
    userNode.appendChild(extraPadding(3));

    // Now write the mapping
    userFolders = document.createElement("userFolders");
    // Attribute names here must match those read in loadConfig. In particular, the folder key is
    // stored under "sharedName", not "pkName".
    for (int j = 0; j < u.getFolderMappings().size(); j++) {
      UserFolder uf = (UserFolder) u.getFolderMappings().get(j);
      uFolder = document.createElement("userFolder");
      uFolder.setAttribute("sharedName", uf.getSharedFolderNamePk());
      uFolder.setAttribute("allowWrite", uf.isAllowWrite() + "");
      uFolder.setAttribute("allowRead", uf.isAllowRead() + "");
      uFolder.setAttribute("includeFolders", uf.isIncludeFolders() + "");
      userFolders.appendChild(extraPadding(4));
      userFolders.appendChild(uFolder);
    }
    userNode.appendChild(extraPadding(3));
    userNode.appendChild(userFolders);
    userNode.appendChild(extraPadding(3));

    return true;
  }
}
