/*
 * Adapts a generic file-manager server to this application's users, folders, settings and tracking
 * by overriding its hooks. Most requests start in getSessionUserHolder, which finds the logged-in
 * user in the HTTP session, then getMountingPoints, getAbsolutePathFromMountingPoint,
 * isFolderAllowed and includeSubFolders work out which folders that user may see. File notes are
 * stored through FileCache under the directory from getFileCommentsDir, keyed by the resolved
 * target file. Path checks go through isFileNameKosher, which also raises policy alerts, and zip,
 * unzip and multi-file downloads are reported to DownloadTracker or AuditLogger once the base
 * class has done the work.
 */
package com.velronia.wefmanager.fileops;

import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.server.DefaultFileManagerServer;
import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.commons.cache.CacheEntry;
import com.velronia.commons.cache.FileCache;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.sradef.servlet.handler.WorkerSession;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.tracker.DownloadTracker;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.LicenseManager;
import com.velronia.wefmanager.util.PolicyAlertManager;
import com.velronia.wefmanager.util.PublicLinkManager;
import com.velronia.wefmanager.util.UsageTipDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Overrides default server functionality 
 */
public final class FileManagerServer extends DefaultFileManagerServer {
  
  /**
   * Read once at class load from a system property, with "tmpZipDir" as the default; a relative
   * value resolves against the process working directory.
   */
  public static final String zippedTmpDirName = System.getProperty("synaman.tmpdir.4zipped.files", "tmpZipDir");
  /**
   * Only the folder name; getFileCommentsDir puts it under the configured data folder when there
   * is one.
   */
  private static String fileCommentsDirName = System.getProperty("file.comments.dir", "FileComments");  

  /**
   * Constructor
   */
  public FileManagerServer() {
    super();
  }

  /**
   * @return  the directory where file comments are stored
   */
  public static File getFileCommentsDir() {
    // Builds the path on each call so a data folder configured later is still picked up; for
    // example, a data folder "/var/data" gives "/var/data" + separator + "FileComments".
    String commentsDirName = fileCommentsDirName;

    String dataFolder = StaticConfig.getInstance().getDataFolder();
    if (dataFolder != null && dataFolder.length() > 0) {
      commentsDirName = dataFolder + CommonUtils.FILE_SEPARATOR + commentsDirName;
    }

    File commentsDir = new File(commentsDirName);
    // Creates the directory on first use, so callers such as FileCache.load and save can assume it
    // is there.
    if (!commentsDir.exists()) {
      commentsDir.mkdirs();
    }
    return commentsDir;
  }
  
  /**
   * Overriding the method because the Resource path, SYNAMAN_USER_HOME is the user's home directory. 
   * User must always have an access to his home directory.
   */
  @Override
  public boolean checkForAccess(HttpServletRequest request, String mountingPoint, boolean readAccess) {
    
    // Both the "$"-suffixed and plain forms of the home mounting point are accepted, because
    // callers pass either form; any other folder gets the base class's read/write check.
    if (mountingPoint.equals("SYNAMAN_USER_HOME$") ||
        mountingPoint.equals("SYNAMAN_USER_HOME")) {
      return true;
    }

    return super.checkForAccess(request, mountingPoint, readAccess);
  }

  /**
   * Returns null if the path is rejected, the target does not exist, or no note is stored for it;
   * otherwise the note comes back as HTML.
   */
  @Override
  public FileNoteHolder fetchFileNote(HttpServletRequest request, String mountingPoint,
      String relativePath, String fileName, boolean forEmail) {
    
    // Null parts become empty so that the path check sees, for example, "docs/" + "" and not the
    // text "null".
    String nameToCheck = (relativePath == null ? "" : relativePath) + (fileName == null ? "" : fileName);
    if (!isFileNameKosher(request, nameToCheck)) {
      return null;
    }

    File actualFilePath = null;
    // An empty file name means the note belongs to the folder named by relativePath itself, which
    // matches how setFileNote stores it.
    if (fileName != null && fileName.length() > 0) {
      actualFilePath = new File(getFilePath(request, mountingPoint, relativePath), fileName);
    } else {
      actualFilePath = getFilePath(request, mountingPoint, relativePath);
    }
    if (!actualFilePath.exists()) {
      return null;
    }

    CacheEntry fileCacheEntry = null;
    // The resolved file is the key, so a note follows the file's location and not the mounting
    // point name used to reach it.
    fileCacheEntry = FileCache.getInstance().load(getFileCommentsDir(), actualFilePath);
    if (fileCacheEntry == null) {
      return null;
    }

    FileNoteHolder fileNote = new FileNoteHolder();
    fileNote.setAuthor(fileCacheEntry.getAuthor());
    fileNote.setCreatedOn(fileCacheEntry.getCreatedOn());
    fileNote.setHTML(true);
    fileNote.setLastModifiedOn(fileCacheEntry.getLastModifiedOn());

    String commentText = null;
    // For email, the comment is wrapped in a div with an "By: author on date" header above it; in
    // the browser the bare comment is returned and the client shows author and dates from the
    // separate fields.
    if (forEmail) {
      String preFormattedTextForEmail = "<div style='margin:10px;'>"
          + "<span style='border-bottom: 1px solid #CCCCCC'>"
          + "<b>By: " + fileCacheEntry.getAuthor() + "</b>"
          + " on " + CommonUtils.formatDate(fileCacheEntry.getLastModifiedOn()) + "</span>"
          + "<br><br>";

      commentText = preFormattedTextForEmail + fileCacheEntry.getComment() + "</div>";
    } else {
      commentText = fileCacheEntry.getComment();
    }
    fileNote.setNote(commentText);

    return fileNote;
  }

  /**
   * Returns a user-facing error message on any failed check; otherwise returns whatever
   * PublicLinkManager.sendPublicLink returns. Checks run in this order: paths, email addresses,
   * file selection, then mounting point resolution.
   */
  @Override
  public String generatePublicLink(HttpServletRequest request, String mountingPoint, String relativePath,
      String[] fileNames, boolean forUpload, int expIndex, boolean includeFolders, String fullNameForUser, String recipientEmailAddresses,
      String ccEmailAddresses, String subject, String message, String expiryTime, boolean doPreview) {

    // Check for tricky paths 
    if (relativePath != null && !isFileNameKosher(request, relativePath)) {
      return "Invalid path detected. This event is logged";
    }
    // Every selected name is checked on its own, so one rejected name stops the whole request, and
    // each rejection raises a policy alert through isFileNameKosher.
    if (fileNames != null && fileNames.length > 0) {
      for (int i=0; i<fileNames.length; i++) {
        if (isFileNameKosher(request, fileNames[i]) == false) {
          return "Invalid path detected. This event is logged";
        }
      }
    }
    
    // Check for correctness of email addresses before we proceed
    if (recipientEmailAddresses != null
        && recipientEmailAddresses.trim().length() > 0
        && !SmtpMailer.isValidEmail(recipientEmailAddresses)) {
      return "End user's email does not appear to be a valid email address. Cannot proceed.";
    }
    // Unlike the recipient check, the CC value is not trimmed, so an all-space CC string still
    // goes to isValidEmail.
    if (ccEmailAddresses != null 
        && ccEmailAddresses.length() > 0 
        && !SmtpMailer.isValidEmail(ccEmailAddresses)) {
      return "CC email does not appear to be a valid email address. Cannot proceed.";
    }

    // Cannot generate a link for download without a file
    if (!forUpload && (fileNames == null || fileNames.length == 0)) {
      return "You must select at least one file when creating a public download link";
    }

    File mountingPointAsFile = getAbsolutePathFromMountingPoint(request, mountingPoint);
    String mountingPointAllPath = mountingPointAsFile.getAbsolutePath();
    // getAbsolutePathFromMountingPoint returns a file with this marker name when it refuses to
    // resolve the mounting point, so finding the marker here means no session user, an unknown
    // folder, or a folder the user may not use.
    if (mountingPointAllPath.indexOf("Velronia.Garbage.Or.Invalid.Or.Tricky.File.Path") >= 0) {  // Indicates tricky path because of hacking attempt 
      return "Invalid path detected. This event is logged";
    }

    // Plain concatenation, so relativePath is expected to start with a separator, for example
    // "/srv/share" + "/reports".
    String fullPath = mountingPointAllPath + relativePath;
    return PublicLinkManager.getInstance().sendPublicLink(request, mountingPoint, fullPath, fileNames, forUpload, 
        expIndex, includeFolders, fullNameForUser, recipientEmailAddresses, ccEmailAddresses, subject, message, expiryTime, doPreview);
  }

  /**
   * Returns absolute path as known to the file system, when given a folder mounting point.
   */
  @Override
  public File getAbsolutePathFromMountingPoint(HttpServletRequest request, String mountingPoint) {
    // Assumes the mounting point ends in "$" and drops its last character, so "Sales$" becomes
    // "Sales"; an empty string would throw StringIndexOutOfBoundsException.
    String simpleMountingPoint = mountingPoint.substring(0, mountingPoint.length()-1);
    
    UserHolder sessionUserHolder = getSessionUserHolder(request);
    if (sessionUserHolder == null) {
      return new File("Velronia.Garbage.Or.Invalid.Or.Tricky.File.Path");
    }

    // The home mounting point maps to the user's own home directory, and the marker path is
    // returned when the user has none.
    if (simpleMountingPoint.equals("SYNAMAN_USER_HOME")) {
      File userHomeDir = sessionUserHolder.getHomeDirectory();
      if (userHomeDir == null) {
        return new File("Velronia.Garbage.Or.Invalid.Or.Tricky.File.Path");
      }
      return userHomeDir;
    }

    // A folder that is found is still rejected unless it is mapped to this user or is public; the
    // denial is logged and a policy alert is sent before the marker path is returned.
    FolderHolder folderHolder = UserManager.getInstance().fetchFolderByPk(simpleMountingPoint, sessionUserHolder);
    if (folderHolder != null) {

      if (!isFolderAllowed(sessionUserHolder, simpleMountingPoint)) {
        LoggingFW.log(30000, this, "User " + sessionUserHolder.getLogin() + " tried accessing an unauthorized resource: " + simpleMountingPoint);
        PolicyAlertManager.getInstance().sendPolicyAlert(request, 2, "User tried to switch to a folder that is not allowed. This could be a hacking attempt. " + simpleMountingPoint, sessionUserHolder.getLogin());
        return new File("Velronia.Garbage.Or.Invalid.Or.Tricky.File.Path");
      }

      File folderAsFile = new File(folderHolder.getPath());
      // Made absolute so that generatePublicLink can build a full path by adding the relative path
      // to it.
      return folderAsFile.getAbsoluteFile();
    } else {
      return new File("Velronia.Garbage.Or.Invalid.Or.Tricky.File.Path");
    }
  }

  /**
   * Builds the settings the browser client starts with, mostly from AppConfig with built-in
   * defaults when a key is missing.
   */
  @Override
  public ConfigParamHolder getConfigParameters(HttpServletRequest request,
      HttpServletResponse response) {
    
    ConfigParamHolder params = new ConfigParamHolder();
    String uploadFileUrl = System.getProperty("synaman.file.upload.url", "/app?operation=up");
    String reverseProxyDirectory = AppConfig.getInstance().getStringValue("modProxyDirectoryName");
    // When a reverse-proxy directory is configured, it is put in front of the upload URL, for
    // example "/files" + "/app?operation=up".
    if (reverseProxyDirectory != null && reverseProxyDirectory.length() > 0) {
      uploadFileUrl = reverseProxyDirectory + uploadFileUrl;
    }
    params.setUploadUrl(uploadFileUrl);
    params.setDownloadUrl("app?operation=dn&fn=");
    params.setPreviewUrl("app?operation=dn&preview=true&fn=");
    params.setWindowTitle(Brander.getInstance().getExplorerTitle());

    String downloadSubject = AppConfig.getInstance().getStringValue("publicLinkDownloadSubject", "Link to download file.");
    params.setDefaultSubjectDownload(downloadSubject);

    String uploadSubject = AppConfig.getInstance().getStringValue("publicLinkUploadSubject", "Link to upload file.");
    params.setDefaultSubjectUpload(uploadSubject);

    String sPrivate = AppConfig.getInstance().getStringValue("enableNotes", "true");
    // Any value other than "true", in any letter case, turns notes off.
    boolean allowFileNotes = sPrivate.equalsIgnoreCase("true");

    params.setAllowFileNote(allowFileNotes);
    params.setPubLinkExpIndex(AppConfig.getInstance().getIntValue("publicLinkExpIndex", 6));

    /* 
     * Defaults:
     * 
     * dndUploadMessage = Drag files here to upload or click the upload button to select one or more files.
     * dndUploadMessageWhenNotSupported = Click the upload button to select one or more files.
     */
    String dndUploadMessage = AppConfig.getInstance().getStringValue("dndUploadMessage", 
    "Drag files here to upload or click the upload button to select one or more files.");
    params.setUploadMessage(dndUploadMessage);

    String dndUploadMessageWhenNotSuppoted = AppConfig.getInstance().getStringValue("dndUploadMessageWhenNotSupported", 
    "Click the upload button to select one or more files.");
    params.setUploadMessageWhenDndNotSupported(dndUploadMessageWhenNotSuppoted);

    params.setAllowVersioning(false);
    
    // Drag-and-drop upload is switched on unless the config disables it; otherwise the
    // ConfigParamHolder default is left as it is.
    boolean disableDragDropUpload = AppConfig.getInstance().getBooleanValue("disableDragDropUpload");
    if (!disableDragDropUpload) {
      params.setAllowDragDropUpload(true);
    }
    
    LicenseManager licManager = new LicenseManager();
    int licStatus = licManager.getLicenseStatus();
    
    int numberOfDaysSinceInstallation = LicenseManager.getDaysSinceInstall(); 
    // Statuses of 2 and above mark the client as professional, with trial flag 2, or 3 when the
    // status is exactly 100. Lower statuses are not professional, with flag 1 when the day count
    // since install is negative and 3 otherwise.
    if (licStatus >= 2) {
      params.setProfessional(true);
      if (licStatus != 100) {
        params.setTrialPeriodOver(2);
      } else {
        params.setTrialPeriodOver(3);
      }
    } else {
      params.setProfessional(false);
      if (numberOfDaysSinceInstallation < 0) {
        params.setTrialPeriodOver(1);
      } else {
        params.setTrialPeriodOver(3);
      }
    }
    
    String option = AppConfig.getInstance().getStringValue("enablePublicLinks", "true");
    boolean allowPublicLinks = option.equalsIgnoreCase("true");
    params.setAllowPublicLinks(allowPublicLinks);
       
    // If the user is a Plex User then we will reverse the allow public links option
    // because the decision to allow or disallow public links in Plex Mode
    // is different than the regular mode.
    UserHolder sessionUserHolder = getSessionUserHolder(request);
    if (sessionUserHolder != null) {
      if (sessionUserHolder.isPlex()) {
        // For example, enablePublicLinks "true" becomes disallowed for such a user, and "false"
        // becomes allowed.
        params.setAllowPublicLinks(!params.isAllowPublicLinks());  // reverse the decision
      }
    }
    
    // Usage tips when appropriate
    String usageTip = new UsageTipDisplayer().getUsageTip(request, response);
    // A tip that is blank after trimming is not sent, so the client never gets an empty tip.
    if (usageTip != null && usageTip.trim().length() > 0) {
      params.setUsageTip(usageTip);
    }

    return params;
  }

  @Override
  public File getFilePath(HttpServletRequest request, String mountingPoint, String relativePath) {
    // Makes sure the relative path starts with a separator before the base class joins it to the
    // mounting point, so "docs" is passed on as "/docs".
    if (relativePath != null && (relativePath.startsWith("/") || relativePath.startsWith("\\")) ) {
      return super.getFilePath(request, mountingPoint, relativePath);
    } else {
      return super.getFilePath(request, mountingPoint, "/" + relativePath);
    }
  }

  /**
   * @param   selectedFile    a file object 
   * @return  the image path relative to the web root 
   */
  @Override
  public String getImagePath(File selectedFile) {
    // The log call is guarded so that the message string is only built when debug logging is on.
    if (LoggingFW.isDebugEnabled(this)) {
      LoggingFW.log(10000, this, "selected file: " + selectedFile.getName());
    }

    if (selectedFile.isDirectory()) {
      return "images/folder.gif";
    }

    String fileExtension = getFileExtension(selectedFile);
    String webAppname = StaticConfig.getInstance().getWebRootDir(true);  
    String rootDirName = webAppname + "/webapps/ROOT/images/icons/"; 
    
    // Icons are matched by lower-cased extension against files on disk, so an extension of "PDF"
    // looks for "pdf.png" under the web root's images/icons directory; without a match the generic
    // icon is used.
    File fileWithSpecialSuffixIcon = new File(rootDirName + fileExtension.toLowerCase() + ".png");
    if (fileWithSpecialSuffixIcon.exists()) {
        return "images/icons/"+ fileWithSpecialSuffixIcon.getName();
    } else {
      return "images/icons/generic.png";
    }
  }

  /**
   * Returns the user affiliated with the HttpSession
   * 
   * @return  the user holder, or null when no user is logged in
   */
  private static UserHolder getSessionUserHolder(HttpServletRequest request) {

    // request.getSession() creates a session if there is none, so a new session with no attributes
    // leads to a null return here.
    WorkerSession workerSession = (WorkerSession)request.getSession().getAttribute("Worker");
    String userName = "";
    if (workerSession == null) {
      // Without a worker session, the login name stored directly in the session is used instead.
      String loggedInUserName = (String) request.getSession().getAttribute("loggedInUserName");
      if (loggedInUserName != null) {
        return UserManager.getInstance().fetchUserByLogin(loggedInUserName);
      }
      return null;
    } else {
      userName = workerSession.getUserName();
      // A worker session without a user name falls back to the session's login attribute; the
      // lookup result may still be null.
      if (userName == null) {
        userName = (String) request.getSession().getAttribute("loggedInUserName");
      }
      return UserManager.getInstance().fetchUserByLogin(userName);
    }
  }

  @Override
  public MountingPoint[] getMountingPoints(HttpServletRequest request) {
    UserHolder sessionUserHolder = getSessionUserHolder(request);
    if (sessionUserHolder == null) {
      // If we do not have a user then the session has expired
      return null;
    }

    // First process this user's folders
    List authorizedUserFolders = sessionUserHolder.getFolderMappings();
    List publicFolders = UserManager.getInstance().getPublicFolders();
    File userHomeDir = sessionUserHolder.getHomeDirectory();

    // The array is sized exactly: for example, 2 mapped folders, 3 public folders and a home
    // directory give 6 entries. A folder that is both mapped and public appears twice.
    MountingPoint[] mountingPoints = new MountingPoint[authorizedUserFolders.size() 
      + publicFolders.size() + (userHomeDir == null ? 0 : 1)];
    int count = 0;
    if (userHomeDir != null) {
      // Home always has read and write set, which matches the unconditional access granted in
      // checkForAccess.
      mountingPoints[count] = new MountingPoint("Home", "SYNAMAN_USER_HOME$", true, true);
      count++;
    }
    for (int i=0; i<authorizedUserFolders.size(); i++) {
     // The "$" suffix added here is what getAbsolutePathFromMountingPoint and includeSubFolders
     // remove again.
     mountingPoints[count] = new MountingPoint(((UserFolder) authorizedUserFolders.get(i)).getSharedFolderNamePk(),
          ((UserFolder) authorizedUserFolders.get(i)).getSharedFolderNamePk() + "$", 
          ((UserFolder) authorizedUserFolders.get(i)).isAllowRead(), 
          ((UserFolder) authorizedUserFolders.get(i)).isAllowWrite());
      count++;
    }

    // Then process public folders that are common to all users
    for (int i=0; i<publicFolders.size(); i++) {
      mountingPoints[count] = new MountingPoint(((FolderHolder) publicFolders.get(i)).getPkName(),
          ((FolderHolder) publicFolders.get(i)).getPkName() + "$", 
          ((FolderHolder) publicFolders.get(i)).isPublicRead(), 
          ((FolderHolder) publicFolders.get(i)).isPublicWrite());
      count++;
    }

    return mountingPoints;
  }

  /**
   * Every zip is written to one shared directory, created on first use, whose location comes from
   * zippedTmpDirName.
   */
  @Override
  protected File getTempFilePathForZippedFiles() {
    File tempDir = new File(zippedTmpDirName);
    if (!tempDir.exists()) {
      tempDir.mkdirs();
    }

    // Always return a singular directory to keep all the temporary .zip files
    return tempDir;
  }
  
  @Override
  protected void handleMultipleFilesDownload(HttpServletRequest request, String mountingPoint, String relativePath, 
      String[] fileNamesWithoutPath) {
    // An empty selection returns before anything is logged, so no audit entry is written.
    if (fileNamesWithoutPath.length == 0) {
      return;  
    }
    
    LoggingFW.log(20000, this, "Multiple file path: " + relativePath);
    File actualFilePath = getFilePath(request, mountingPoint, relativePath);

    // Record the file download action
    for (int i=0; i<fileNamesWithoutPath.length; i++) {
      // One audit entry is written per selected file, each with the full path of that file.
      AuditLogger.getInstance().logAction(request, 11, 
          " " + actualFilePath.getAbsolutePath() + CommonUtils.FILE_SEPARATOR + fileNamesWithoutPath[i]);
    }
  }
  
  /**
   * Returns true if the current user is allowed to browse sub-directories under the current 
   * mounting point
   */
  @Override
  public boolean includeSubFolders(HttpServletRequest request, String mountingPoint) {
    UserHolder sessionUserHolder = getSessionUserHolder(request);
    if (sessionUserHolder == null) {
      // If we do not have a user then the session has expired
      return false;
    }

    // Accepts the mounting point with or without its "$" suffix; null is treated as an empty name,
    // which no folder matches.
    String pkName = mountingPoint;
    if (mountingPoint == null) {
      pkName = "";
    } else if (mountingPoint.endsWith("$")) {
      pkName = mountingPoint.substring(0, mountingPoint.length() - 1);
    }

    if (pkName.equals("SYNAMAN_USER_HOME")) {
      return true;
    }

    // First process this user's folders
    List authorizedUserFolders = sessionUserHolder.getFolderMappings();

    for (int i=0; i<authorizedUserFolders.size(); i++) {
      // The first mapping with this name decides the result, even when it forbids subfolders and
      // the folder is also public.
      if (((UserFolder) authorizedUserFolders.get(i)).getSharedFolderNamePk().equals(pkName)) {
        return ((UserFolder) authorizedUserFolders.get(i)).isIncludeFolders();
      }
    }
    
    // Public folders allow sub-directories only when configured to do so
    if (AppConfig.getInstance().getBooleanValue("allowSubDirs4PublicFolders")) {
      if (UserManager.getInstance().isPublicFolder(pkName)) {
        return true;
      }
    }

    return false;
  }
  
  /**
   * Check for tricky file paths
   */
  @Override
  public boolean isFileNameKosher(HttpServletRequest request, String relativeFileName) {
    boolean kosher = super.isFileNameKosher(request, relativeFileName);
    if (!kosher) {
      UserHolder userHolder = getSessionUserHolder(request);
      if (userHolder != null) {
        String userName = userHolder.getLogin();
        PolicyAlertManager.getInstance().sendPolicyAlert(request, 2, "User tried to switch to a folder that is not allowed. This could be a hacking attempt. " + relativeFileName, userName);        
      }
    }
    return kosher;
  }
  
  /**
   * Returns true is the caller is allowed to access the resource (e.g. a folder)
   * This is different from checkForAccess() which checks for read or write access
   * However here we are checking if it is allowed to access the resource at all.
   * This prevents users from hacking URLs
   * 
   * @param userHolder      UserHolder
   * @param mountingPoint   the mounting point without the $ sign
   * 
   * @return true if the user holding the Holder object is allowed to access the given mountingPoint 
   */
  private static boolean isFolderAllowed(UserHolder userHolder, String mountingPoint) {

    // Here the mounting point is expected without the "$" suffix, as
    // getAbsolutePathFromMountingPoint passes it.
    if (mountingPoint.equals("SYNAMAN_USER_HOME")) {
      return true;
    }
    
    // First process this user's folders
    List authorizedUserFolders = userHolder.getFolderMappings();

    for (int i=0; i<authorizedUserFolders.size(); i++) {
      if (((UserFolder) authorizedUserFolders.get(i)).getSharedFolderNamePk().equals(mountingPoint)) {
        return true;
      }
    }

    // Then process public folders that are common to all users
    List publicFolders = UserManager.getInstance().getPublicFolders();
    for (int i=0; i<publicFolders.size(); i++) {
      // The never-null name getter is used here, whereas getMountingPoints uses getPkName.
      if (((FolderHolder) publicFolders.get(i)).getPkNameNeverNull().equals(mountingPoint)) {
        return true;
      }
    }

    return false;
  }
  
  /**
   * Returns null on success and a user-facing message otherwise; the note text is checked before
   * the session, path and existence checks.
   */
  @Override
  public String setFileNote(HttpServletRequest request, String mountingPoint, String relativePath, 
      String fileName, String note) {
    
    if (!BaseHandler.isParameterValueKosher("fileNote", note, false)) {
      return "Unable to save note. Unacceptable characters found in comment";
    }
    
    UserHolder userHolder = getSessionUserHolder(request);
    if (userHolder == null) {
      LoggingFW.log(40000, this, "Unable to save user comment. User is unknown.");
      return "Unable to save user comment. Ensure your session is not expired";
    }
    
    // Turning null into an empty string keeps the text "null" out of the path check and makes the
    // note apply to the folder itself.
    if (fileName == null) {
      fileName = "";
    }
    
    if (!isFileNameKosher(request, relativePath + fileName)) {
      return "Tricky path. This event has been logged";
    }
    
    File actualFilePath = null;
    if (fileName.trim().length() == 0) {
      actualFilePath = getFilePath(request, mountingPoint, relativePath);
    } else {
      actualFilePath = new File(getFilePath(request, mountingPoint, relativePath), fileName);
    }
    
    if (!actualFilePath.exists()) {
      LoggingFW.log(40000, this, "Unable to find " + actualFilePath.getAbsolutePath() + ". Cannot associate a comment.");
      return "Request file not found: " + fileName;
    }
    
    // Saves under the same resolved-file key that fetchFileNote reads, with the user's full name
    // as the author.
    FileCache.getInstance().save(getFileCommentsDir(), actualFilePath, note, userHolder.getFullNameNeverBlank());
    
    return null;

  }
  
  @Override
  public String unzipFiles(HttpServletRequest request, String mountingPoint, String relativePath,
      String fileName) throws AFEException {
    // The base class signals failure with a result starting "ERROR: ", so only other non-null
    // results are treated as success and tracked.
    String result = super.unzipFiles(request, mountingPoint, relativePath, fileName);
    
    // Notify Download Tracker when the unzip operation is successful
    if (result != null && !result.startsWith("ERROR: ")) {
      WorkerSession worker = (WorkerSession) request.getSession().getAttribute("Worker");
      // Without a worker session, the activity is recorded under the placeholder name
      // "--UnknownUser--".
      String userName = "--UnknownUser--";
      if (worker != null) {
        userName = worker.getUserName();
      }
      // The tracked file is built from the relative path and file name, not from the resolved
      // absolute path.
      DownloadTracker.getInstance().recordFileActivity(request, new File(relativePath, fileName),
          4, userName, 1, this, null);
    }
    
    return result;
  }
  
  /**
   * Validates a session while giving preference to tomcat's session object instead
   * of the cookie.
   */
  @Override
  protected void validateSession(HttpServletRequest request) {
    try {
      // A user found by getSessionUserHolder, through either session attribute, is enough.
      // Otherwise a worker session with a user name and a non-zero session id is required.
      UserHolder userHolder = getSessionUserHolder(request);
      
      // A user holder is preferred but if null, we will use the legacy check
      if (userHolder != null) {
        return;
      }
      
      // Then attempt to retrieve the logged in user from the worker session
      WorkerSession workerSession = (WorkerSession)request.getSession().getAttribute("Worker");
      if (workerSession == null) {
        throw new AFEException("Your session has expired. Please reconnect to the remote machine.", true);
      }
      
      String userName = workerSession.getUserName();
      if (userName == null || workerSession.getSessionId() == 0) {
        throw new AFEException("Your session has expired. Please reconnect to the remote machine.", true);
      }
    } catch (Throwable t) {
      // Every throwable, including the AFEException thrown above, is rethrown unchanged through
      // sneakyThrow, so callers receive the original exception and not a wrapper.
      throw sneakyThrow(t);
    }
  }
  
  @Override
  public String zipFiles(HttpServletRequest request, String mountingPoint, String relativePath,
      String zipFileName, String[] fileNames) throws AFEException {
    
      String result = super.zipFiles(request, mountingPoint, relativePath, zipFileName, fileNames);
      // Here, unlike unzipFiles, the base class signals success with a null result.
      if (result == null) {  // success
        WorkerSession worker = (WorkerSession) request.getSession().getAttribute("Worker");
        String userName = "--UnknownUser--";
        if (worker != null) {
          userName = worker.getUserName();
        }

        File filePath = getFilePath(request, mountingPoint, relativePath);
        List fileList = new ArrayList(); 
        // Each selected name is resolved against the same folder, so the tracker receives the full
        // paths of the files.
        for (int i=0; i<fileNames.length; i++) {
          fileList.add(new File(filePath, fileNames[i]));
        }
        
        int editOption = 3;
        // Zips whose name starts with this prefix are recorded with activity code 1 instead of 3.
        if (zipFileName.startsWith("SynaManTmpZipFileSuffix_")) {
          editOption = 1;
        }
        DownloadTracker.getInstance().recordFileActivity(request, fileList, editOption, userName, 1, this, null);
      }
      
      return result;

  }

  /**
   * Rethrows the given throwable without requiring it to be declared
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T has no effect at runtime because of type erasure, so the original throwable is
    // thrown as it is. Callers write "throw sneakyThrow(t)" so the compiler sees a statement that
    // ends the method.
    throw (T) thrown;
  }
}
