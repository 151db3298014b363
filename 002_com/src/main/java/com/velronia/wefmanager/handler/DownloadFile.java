package com.velronia.wefmanager.handler;

import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.utils.Base64Codec;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.FileDownload;
import com.velronia.wefmanager.bean.NotificationBean;
import com.velronia.wefmanager.fileops.FileManagerServer;
import com.velronia.wefmanager.tracker.DownloadTracker;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.PolicyAlertManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Serves files from a user's shared folders or from the per-session temp area, then writes audit,
 * tracking and owner-notification records. Rejected requests are answered through send401 or
 * send404, and handle always returns true.
 */
public class DownloadFile extends FileDownload {

    /**
     * Retrieve notification text from a file in config folder. If the file is not
     * currently available, it is first fetched from the patches root URL.
     * 
     * @return Text that should form the body of notification emails. The
     * following parameters in this text are replaced with actual data:<br>
     * <b>UserName</b>: Name of the user who is downloading file<br>
     * <b>UserIP</b>: IP address of the user<br>
     * <b>FileName</b>: Name of the file being downloaded<br>
     * <b>FilePath</b>: Path to the file being downloaded. This is relative to the
     * root location of the shared folder.<br>
     * <b>SharedFolderName</b>: Name of the shared folder hosting the
     * downloaded file.<br>
     * <b>FileSize</b>: Size of the downloaded file.<br>
     * <b>TransferTime</b>: Time it took to download file.<br>
     * <b>Status</b>: 'Success' or 'Failed - transfer was aborted before entire file
     * was sent.' (without the single quotes).<br>
     */
    private String readNotificationText() {
        // The config folder value is concatenated directly, so it has to end with a path separator
        // for the file to land inside it.
        File configFile = new File(StaticConfig.getInstance().getConfigFolder() + "DownloadNotification.txt");
        if (!configFile.exists()) {
            try {
                // The file is fetched once and kept in the config folder, and later calls read the
                // local copy. Deleting it causes a refetch.
                CommonUtils.writeFile(configFile, CommonUtils.fetchUrlContent(StaticConfig.getInstance().getPatchesRootUrl() + "DownloadNotification.txt"));
            } catch (VelroniaException e) {
                LoggingFW.log(40000, this, "Unable to fetch necessary file from Examplesoft's website.");
                // The failure text is returned rather than thrown, so it becomes the email body
                // and the notification is still sent.
                return "Unable to fetch necessary file from Examplesoft's website.";
            }
        }

        try {
            return CommonUtils.readFile(configFile);
        } catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            return "Unable to get email body due to an internal server error.";
        }
    }

    /**
     * Returns true if the user can perform a download operation.<br>
     * 
     * - Without the session's current mounting point, the download is refused.<br>
     * - If a shared folder matching the current mounting point says that read
     * access is denied, the download is refused.<br>
     * 
     * Returns true immediately if there is an attribute that says that it is
     * authorized.<br>
     * 
     * @return True if the request is allowed. False otherwise.
     */
    protected boolean isAllowed() {
        // A request attribute set earlier in processing bypasses the per-folder read check
        // entirely.
        if (request.getAttribute("AllowDownloadWithoutAuth") != null)
            return true;

        // Fetch the name of the shared folder as represented in the database
        String mountPoint = (String) request.getSession().getAttribute("CurrentMountingPoint");
        if (mountPoint == null)
            return false;

        // Fetch login name
        String login = worker.getLoginName();

        // Fetch user config file
        UserHolder user = UserManager.getInstance().fetchUserByLogin(login);
        if (user == null) // this indicates that user's login was not found!
            return false;

        // Cycle through each shared folder given to the user
        List folders = user.getFolderMappings();
        UserFolder folder;
        // Every folder whose key is a prefix of the mount point is checked. One denial wins over
        // any number of allowing matches, and no match at all means allowed.
        for (int i = 0; i < folders.size(); i++) {
            folder = (UserFolder) folders.get(i);
            // Check if the mount point specified in the request corresponds to
            // this shared folder
            if (mountPoint.startsWith(folder.getSharedFolderNamePk())) {

                // If this shared folder does not allow read operations, then
                // return false altogether because a read operation is
                // being attempted
                if (folder.isAllowRead() == false)
                    return false;

            } // user request falls within the sharedfolder
        } // check each shared folder

        // None of the matching folders denies read operation.
        // So the user is allowed to read
        return true;
    }

    @Override
    public boolean handle() {
        String fn = request.getParameter("fn");
        // If base 64 parameter is specified, then decode it
        if (request.getParameter("bs64") != null && request.getParameter("bs64").equals("true")) {
            try {
                fn = new String(Base64Codec.decode(fn.toCharArray()), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Will not receive this error - no need to worry
            }
        } else { // Not encoded in base 64 - decode it the other way
            fn = StringEscapeUtils.unescapeHtml(fn);
        }

        String tempVal;

        // Authorized?
        if (!isAllowed()) {
            PolicyAlertManager.getInstance().sendPolicyAlert(request, 4, "User tried to read a file in a folder that is not allowed. File name = " + fn,
                    worker.getLoginName());
            send401(); // Return unauthorized
            return true;
        }

        // Verify if someone is not trying to traverse file system
        if (fn.indexOf("../") >= 0 || fn.indexOf("..\\") >= 0) {
            send404();
            PolicyAlertManager.getInstance().sendPolicyAlert(request, 2, "Someone tried sending a manual HTTP request in an attempt to download a file that he/she should not have done. File name = " + fn,
                    worker.getLoginName() == null ? " Unknown " : worker.getLoginName());
            return true;
        }

        // A path value of "temp" serves a file prepared in the shared temp directory. The name is
        // prefixed with the current session id, so only files created for this session can be
        // found.
        boolean isReceiveFromClusterImage = (tempVal = request.getParameter("path")) != null && tempVal.equals("temp");
        if (isReceiveFromClusterImage) { // If file is in temp location
            File target = new File(FileManagerServer.zippedTmpDirName, request.getSession().getId() + "_" + fn);

            if (target.exists()) {
                long operationStartTime, operationEndTime;

                // Download specific logic starts here
                operationStartTime = System.currentTimeMillis();
                boolean success = serveFile(target, true, fn);
                operationEndTime = System.currentTimeMillis();

                // Send email notification to folder owners
                String folderPk;
                // Temp-area downloads notify owners only for public-link requests. They are
                // neither audited as downloads nor tracked.
                if ((folderPk = (String) request.getAttribute("SharedFolderNameForPublicLinks")) != null) {
                    sendDownloadNotification(findFolder(folderPk), folderPk, target, success, operationEndTime - operationStartTime);
                }

            } else { // file did not exist
                AuditLogger.getInstance().logAction(request, 14, "Requested invalid file name for download: " + fn);
                send404();
                return true;
            }

            return true;

        }

        // Name of the shared folder that the user has accessed
        String mountPoint = (String) request.getSession().getAttribute("CurrentMountingPoint");

        // fn must begin with the mount point stored in the session, so a request cannot name a
        // folder other than the one being browsed.
        if (!isReceiveFromClusterImage && !fn.startsWith(mountPoint)) { // Has the file name representing the full path including the mount point
            PolicyAlertManager.getInstance().sendPolicyAlert(request, 2, "User tried to read a file in a folder that is not allowed. File name = " + fn,
                    worker.getLoginName());
            send401();
            return true;
        }

        LoggingFW.log(10000, this, "Downloading " + fn);

        // Determine the sharedfolder pk (hidden field)
        int idx = fn.indexOf('$');

        if (!isReceiveFromClusterImage && idx < 0) { // Hidden field was not found!
            AuditLogger.getInstance().logAction(request, 14, "Requested invalid file name for download: " + fn);
            send404();
            return true;
        }

        String folderPk = fn.substring(0, idx);

        FolderHolder shared = findFolder(folderPk);

        if (shared == null || (request.getAttribute("AllowDownloadWithoutAuth") == null
                && !new FileManagerServer().checkForAccess(request, folderPk, true))) { // Shared folder was not found or may not be read!
            AuditLogger.getInstance().logAction(request, 14, "Requested invalid file name for download: " + fn);
            send404();
            return true;

        }

        // Now derive the complete path for this file. Check its existence
        // too
        File target = new File(shared.getPath(), fn.substring(idx + 1));

        String preview = request.getParameter("preview"); // Will be true if this operation is to display content to the user
        boolean isPrevw = false;
        if (preview != null && preview.equals("true"))
            isPrevw = true;

        // Containment and existence are checked together before anything is served. A file outside
        // the folder gets the same 404 as a missing one.
        if (isWithinFolder(new File(shared.getPath()), target) && target.exists()) { // Inside the shared folder and file exist?
            AuditLogger.getInstance().logAction(request, 11, target.getPath());
            long operationStartTime, operationEndTime;

            // Download specific logic starts here
            operationStartTime = System.currentTimeMillis();

            long skipPosition = 0;
            // This is a resume offset. An absent or non-numeric value leaves it at 0, so the whole
            // file is sent.
            if (request.getParameter("sfPosition") != null && CommonUtils.isNumeric(request.getParameter("sfPosition"))) {
                skipPosition = Long.parseLong(request.getParameter("sfPosition"));
            }

            // A session value marks a batch transfer. Each file adds its length to the running
            // total, and per-file tracking is skipped because the batch is tracked as a whole.
            Long sessionValue = (Long) request.getSession().getAttribute("TotalBatchTransferSize");
            boolean bypassDownloadTracker = false;
            if (sessionValue != null) {
                bypassDownloadTracker = true;
                request.getSession().setAttribute("TotalBatchTransferSize", new Long(sessionValue.longValue() + target.length()));
            }

            // A preview passes false as the second argument; it is otherwise served the same way.
            boolean success = serveFile(target, !isPrevw, null, skipPosition);

            operationEndTime = System.currentTimeMillis();

            // Send email notification to folder owners
            if (!isPrevw) {
                // Previews send no notification, but they are still tracked below when they
                // succeed.
                sendDownloadNotification(shared, folderPk, target, success, operationEndTime - operationStartTime);
            }

            // Failed transfers are never tracked.
            if (!bypassDownloadTracker && success)
                DownloadTracker.getInstance().trackDownload(request, target, 1, worker.getLoginName() == null ? "--UnknownUser--" : worker.getLoginName(), 1, this, null);

        } else { // file did not exist
            AuditLogger.getInstance().logAction(request, 14, "Requested invalid file name for download: " + fn);
            send404();
        }

        return true;
    }

    /**
     * Determines whether the given file lies within the given base folder once
     * both paths are made absolute and normalized.
     */
    private static boolean isWithinFolder(File base, File target) {
        try {
            // Path.startsWith compares whole name elements after "." and ".." are resolved.
            // "/data/share2/x" is not within "/data/share", and "/data/share/a/../../b" normalizes
            // to "/data/b" and is rejected.
            Path basePath = base.toPath().toAbsolutePath().normalize();
            return target.toPath().toAbsolutePath().normalize().startsWith(basePath);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Find a shared folder either from the request or for the public link user
     * 
     * @param folderPk Shared folder primary key (hidden field)
     * @return The shared folder object
     */
    private FolderHolder findFolder(String folderPk) {

        // Determine if this is public link download
        String theUser;
        // Public-link sessions carry their own user name. Otherwise the folder is resolved from
        // the request.
        if ((theUser = (String) request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE")) == null) {
            return UserManager.getInstance().fetchFolderByPk(folderPk, request);
        } else {
            return UserManager.getInstance().fetchFolderByPk(folderPk, theUser);
        }
    }

    /**
     * Notify all folder owners that someone downloaded a file
     * 
     * @param shared The shared folder object
     * @param folderPk Shared folder primary key (hidden field)
     * @param target The file object (actual java file object)
     * @param success Whether or not the transfer was successful
     * @param transferTime Milliseconds that it took to transfer file
     */
    private void sendDownloadNotification(FolderHolder shared, String folderPk, File target, boolean success, long transferTime) {

        // Skip notification during a batch download/upload operation
        if (request.getSession().getAttribute("BatchUploadDownloadInProgress") != null) {
            LoggingFW.log(20000, this, "Skipping email notification during a batch download/upload request. File: " + target.getAbsolutePath());
            return;
        }

        // Collect recipients
        StringBuffer sfResp = new StringBuffer();

        // Cycle through owners and get their email addresses
        for (int i = 0; i < shared.getNotifications().size(); i++) {
            // Recipients are joined with ", " into one address list, and only entries flagged for
            // downloads count.
            if (((NotificationBean) shared.getNotifications().get(i)).isDownload()) { // Send notification only if this
                // option is 'checked'
                if (sfResp.length() == 0)
                    sfResp.append(((NotificationBean) shared.getNotifications().get(i)).getEmail());
                else
                    sfResp.append(", ").append(((NotificationBean) shared.getNotifications().get(i)).getEmail());
            }
        }

        // Downloaded via public links? also notify the creator of the public link even if he/she is not the owner of the folder
        if (request.getAttribute("NotifyToPublicLinkCreator") != null) {
            // The attribute holds a login. When it maps to a known user, that user's email is
            // used; otherwise the value itself is used as the address.
            String sendTo = (String) request.getAttribute("NotifyToPublicLinkCreator");
            // Use the creator's email address if the login is known
            UserHolder user = UserManager.getInstance().fetchUserByLogin(sendTo);
            if (user != null) { // some mapping exist!
                sendTo = user.getEmail();
            }

            // Only if the email address is not found already
            if (sfResp.toString().toLowerCase().indexOf(sendTo.toLowerCase()) == -1) {

                // The duplicate check is a case-insensitive substring search over the joined list.
                if (sfResp.length() == 0)
                    sfResp.append(sendTo);
                else
                    sfResp.append(", ").append(sendTo);
            } // public link creator's user id was not found in the list
        }

        if (sfResp.length() == 0) // No recipients, so no email is sent
            return;

        // Get the email body template
        String body = readNotificationText();

        // Get subject from config file
        String subject = AppConfig.getInstance().getStringValue("DNotificationSubject", "Download notification");

        // Determine log in name of the user
        Hashtable values = new Hashtable();
        String logInNameOfUser = worker.getLoginName();

        // Fetch user config file
        UserHolder user = UserManager.getInstance().fetchUserByLogin(logInNameOfUser);

        // Both an unknown login (null user) and the "admin" login, in any letter case, are
        // reported as "Administrator".
        if (user == null || user.getLogin().equalsIgnoreCase("admin")) {
            values.put("UserName", "Administrator");
        } else {
            values.put("UserName", user.getFullName());
        }

        // Determine user's IP, optionally from the x-forwarded-for header
        String userIp;
        // This is controlled by a JVM system property, not the app config. A missing or empty
        // header falls back to the socket address.
        if (System.getProperty("UseForwardedIPForLogging", "false").equals("true")) { // Yes, use forwarded IP
            userIp = request.getHeader("x-forwarded-for");
            if (userIp == null || userIp.length() == 0) {
                userIp = request.getRemoteAddr();
            } else {
                userIp = CommonUtils.parseForwardedIp(userIp, true);
            }
        } else { // Get user IP the normal way
            userIp = request.getRemoteAddr();
        }

        // The internal key of the user home folder is shown to recipients as "Home folder". This
        // happens after all folder lookups, so only the SharedFolderName value changes.
        if (folderPk.equals("SYNAMAN_USER_HOME"))
            folderPk = "Home folder";

        // Make replacements to text parameters
        if (request.getAttribute("DownloadedFolderNameForPublicLinks") != null) {
            values.put("FileName", "Entire folder");
            values.put("FilePath", (String) (request.getAttribute("DownloadedFolderNameForPublicLinks")));
            values.put("FileSize", CommonUtils.formatSize(target.length()));
        } else if (request.getAttribute("MultipleDownloads") != null) {
            values.put("FileName", (String) request.getAttribute("MultipleDownloads"));
            values.put("FilePath", request.getAttribute("MultipleDownloadsPath") == null ? "" : (String) request.getAttribute("MultipleDownloadsPath"));
            values.put("FileSize", (String) request.getAttribute("TotalBatchTransferSize"));
        } else { // Single file download
            values.put("FileName", target.getName());
            values.put("FilePath", shared.getRelativePath(target));
            values.put("FileSize", CommonUtils.formatSize(target.length()));
        }
        values.put("SharedFolderName", folderPk);
        values.put("TransferTime", CommonUtils.formatDuration(transferTime));
        values.put("UserIP", userIp);
        values.put("Status", (success) ? "Success" : "Failed - transfer was aborted before entire file was sent.");

        // Each key put above replaces its placeholder in the template.
        body = CommonUtils.replaceParameters(body, values);

        // Finally send email
        SmtpMailer mailer = getMailer();
        mailer.setFromName("");
        // The sender is the adminEmail config value with an empty display name. It is empty if the
        // value is unset.
        mailer.setFromAddress(AppConfig.getInstance().getStringValue("adminEmail", ""));
        try {
            mailer.sendEmail(sfResp.toString(), "", "", subject, body);
        } catch (VelroniaException e) {
            // Send failures are only logged; the download result is unaffected.
            LoggingFW.log(40000, this, e.getMessage(), e);
        }

    }

    @Override
    protected void send401() {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        worker.forwardTo("unauthorized", request, response);
    }

    @Override
    protected void send404() {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        worker.forwardTo("fileNotFound", request, response);
    }

    public void notifyUsersForBatchDownload(String folderPk, String path, String fileNames, boolean success, boolean isPrevw, long transferTime) {

        // Insert the directory name that was downloaded, and its items into request attributes
        request.setAttribute("MultipleDownloadsPath", path);
        // These attributes must be set before sendDownloadNotification. It receives a null target,
        // and only the MultipleDownloads branch there avoids reading target.
        request.setAttribute("MultipleDownloads", fileNames);

        // Perform download logging and notification to folder owners
        FolderHolder shared = findFolder(folderPk);

        sendDownloadNotification(shared, folderPk, null, success, transferTime);

        File parsed, targetDirectory;
        // A null or blank path means the folder root.
        if (path != null && path.trim().length() != 0) {
            parsed = new File(shared.getPath(), path);
        } else {
            parsed = new File(shared.getPath());
        }

        // Each listed name is resolved under that directory and tracked as one batch, whether or
        // not the transfer succeeded.
        List fileNames1 = CommonUtils.splitList(fileNames); // Get a list of filenames

        // Prepare receivedFiles array list
        List receivedFiles = new ArrayList();
        String filename;
        for (int i = 0; i < fileNames1.size(); i++) {
            filename = (String) fileNames1.get(i);
            targetDirectory = new File(parsed, filename);
            receivedFiles.add(targetDirectory);
        }

        DownloadTracker.getInstance().trackDownloads(request, receivedFiles, 1, worker.getLoginName() == null ? "--UnknownUser--" : worker.getLoginName(), 1, this, null);

    }

}
