/*
 * Serves file downloads from a user's shared folders, or from a per-session temporary zip area,
 * and emails notifications about downloads. handle checks access with isAllowed and rejects
 * parent-directory steps. It then resolves a name of the form folder$relative-path through
 * UserManager to a folder path and uses isInsideFolder to confirm the normalized target stays
 * inside it before calling serveFile. After a non-preview download, notifyDownload collects
 * recipients, fills the text from getDownloadNotificationText and sends it with the mailer.
 * send401 and send404 are overridden so every rejection forwards to a named view.
 */
package com.velronia.wefmanager.handler;

import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailSender;
import com.velronia.commons.util.Base64Util;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.FileDownload;
import com.velronia.wefmanager.bean.NotificationBean;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.AuditTrail;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.g;

public class DownloadFile extends FileDownload {

	private String getDownloadNotificationText() {
		// The template is kept on disk in the config folder. When it is absent, it is fetched from
		// the patches root URL and written there, so later calls read only the local copy.
		File templateFile = new File(StaticConfig.getInstance().getConfigFolder() + "DownloadNotification.txt");
		if(templateFile.exists() == false) {
			try {
				String url = StaticConfig.getInstance().getPatchesRootUrl() + "DownloadNotification.txt";
				String contents = CommonUtils.fetchUrl(url);
				CommonUtils.writeFile(templateFile, contents);
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, "Unable to fetch necessary file from Examplesoft's website.");
				// On fetch failure the error text itself is returned and becomes the mail body.
				// Nothing is written, so the next call fetches again.
				return "Unable to fetch necessary file from Examplesoft's website.";
			}
		}
		try {
			String text = CommonUtils.readFile(templateFile);
			return text;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		// Reached only when reading the local template file fails.
		return "Unable to get email body due to an internal server error.";
	}

	@Override
	public boolean handle() {
		String fileName = request.getParameter("fn");
		fileName = g.a(fileName);
		// With bs64=true the name arrives as Base64 text and is decoded as UTF-8 before any check,
		// so every later test sees the decoded name.
		if(request.getParameter("bs64") != null && request.getParameter("bs64").equals("true")) {
			try {
				fileName = new String(Base64Util.decode(fileName.toCharArray()), "UTF-8");
			} catch (UnsupportedEncodingException uee) {
			}
		}
		// Access is checked against the folder currently browsed in the session, before the file
		// name itself is examined.
		if(isAllowed() == false) {
			AuditTrail.getInstance().logEvent(request, 4, "User tried to read a file in a folder that is not allowed. File name = " + fileName, worker.getLoggedInUser());
			send401();
			return true;
		}
		if(fileName.indexOf("../") >= 0 || fileName.indexOf("..\\") >= 0) {  // Guarding against the ../../ based hacks
			send404();
			AuditTrail.getInstance().logEvent(request, 2, "Someone tried sending a manual HTTP request in an attempt to download a file that he/she should not have done. File name = " + fileName, worker.getLoggedInUser() == null ? " Unknown " : worker.getLoggedInUser());
			return true;
		}

		// Files in the temporary zip folder are stored under the session id
		boolean deleteAfterDownload = false;
		if(request.getParameter("path") != null && request.getParameter("path").equals("temp")) {
			deleteAfterDownload = true;
			// Temp zips are looked up in a tmpZipDir relative to the working directory, as
			// <sessionId>_<name>, so only files made for the current session can match. The
			// containment check still runs on the result.
			File file = new File("tmpZipDir", request.getSession().getId() + "_" + fileName);
			if(file.exists() && isInsideFolder(new File("tmpZipDir"), file))
				serveFile(file, true, fileName);
			else {
				AuditLogger.getInstance().logEvent(request, 14, "Requested invalid file name for download: " + fileName);
				send404();
			}
			return true;
		}						
		
		String sharedFolder = (String) request.getSession().getAttribute("CurrentMountingPoint");
		// The name must begin with the mounting point stored in the session, which limits a
		// request to files under the folder being browsed.
		if(deleteAfterDownload == false && fileName.startsWith(sharedFolder) == false) { 
			// If it is trying to read a file some other folder which is not allowed for this user.
			AuditTrail.getInstance().logEvent(request, 2, "User tried to read a file in a folder that is not allowed. File name = " + fileName, worker.getLoggedInUser());
			send401();
			return true;
		}

		LoggingFW.log(10000, this, "Downloading " + fileName);

		// The folder key and the path inside it are split at the first '$'. For example,
		// "Docs$reports/q1.pdf" gives folder key "Docs" and relative path "reports/q1.pdf". A name
		// without '$' gets a 404.
		int idx = fileName.indexOf('$');
		if(deleteAfterDownload == false && idx < 0) {
			// No folder separator in the file name.
			AuditLogger.getInstance().logEvent(request, 14, "Requested invalid file name for download: " + fileName);
			send404();
			return true;
		}
		String homeFolderName = fileName.substring(0, idx);
		String logIn = (String) request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE");
		FolderHolder toDownload = null;
		// With a login in the session, the folder is looked up for that user; otherwise it is
		// looked up from the request. A null result ends in a 404.
		if(logIn == null) // No user name in the session
			toDownload = UserManager.getInstance().fetchFolderByPk(homeFolderName, request);
		else 
			toDownload = UserManager.getInstance().fetchFolderByPk(homeFolderName, logIn);		
		if(toDownload == null) {
			AuditLogger.getInstance().logEvent(request, 14, "Requested invalid file name for download: " + fileName);
			send404();
			return true;
		}
		File toDownloadFile = new File(toDownload.getPath(), fileName.substring(idx + 1));
		// Rejects a relative path that, once normalized, resolves outside the folder's path.
		if(isInsideFolder(new File(toDownload.getPath()), toDownloadFile) == false) {
			AuditLogger.getInstance().logEvent(request, 14, "Requested invalid file name for download: " + fileName);
			send404();
			return true;
		}
		String previewStr = request.getParameter("preview");
		// preview=true passes false as serveFile's second argument and skips the notification. Any
		// other value counts as a normal download.
		boolean preview = previewStr == null ? false : previewStr.equals("true");
		if(toDownloadFile.exists() == true) {
			// Let the audit logger know about this download
			AuditLogger.getInstance().logEvent(request, 11, toDownloadFile.getPath());
			// before and after bracket only serveFile, so the duration in the mail covers the
			// transfer alone.
			long before = System.currentTimeMillis();
			long position = 0;
			// A numeric sfPosition is passed as serveFile's position argument; otherwise 0 is
			// used.
			if(request.getParameter("sfPosition") != null && CommonUtils.isNumeric(request.getParameter("sfPosition")))  
				position = Long.parseLong(request.getParameter("sfPosition"));
			// serveFile's result decides whether the mail reports Success or Failed.
			boolean completed = serveFile(toDownloadFile, !preview, null, position);
			long after = System.currentTimeMillis();
			if(preview == false) {
				notifyDownload(toDownload, homeFolderName, toDownloadFile, completed, (after - before));
			}
		} else {
			AuditLogger.getInstance().logEvent(request, 14, "Requested invalid file name for download: " + fileName);
			send404();
		}
		return true;
	} // handle()

	/**
	 * Checks that the file, once its path is normalized, lies within the given folder
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			// Both paths are made absolute and normalized before comparing. Path.startsWith
			// compares whole name elements, so /data/share2/x does not count as inside
			// /data/share.
			Path base = folder.toPath().toAbsolutePath().normalize();
			Path target = file.toPath().toAbsolutePath().normalize();
			return target.startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		} catch (SecurityException e) {
			return false;
		}
	}

	/**
	 * Checks to see if the user has access to the folder
	 */
	protected boolean isAllowed() {
		// Any non-null AllowDownloadWithoutAuth request attribute skips every other check.
		if(request.getAttribute("AllowDownloadWithoutAuth") != null)
			return true;
		
		// Folder currently being browsed
		String sharedFolder = (String) request.getSession().getAttribute("CurrentMountingPoint");
		String logIn = worker.getLoggedInUser();
		UserHolder uh = UserManager.getInstance().fetchUserByLogin(logIn);
		if(uh == null)  // unknown user
			return false;

		// Denies only when a mapping's shared folder name is a prefix of the current mounting
		// point and that mapping lacks read access. For example, a "Docs" mapping without read
		// access denies browsing "Docs/sub". If no mapping matches, the result is true.
		List folders = uh.getFolderMappings();
		for(int ctr = 0; ctr < folders.size(); ctr++) {
			if(sharedFolder.startsWith( ((UserFolder) folders.get(ctr)).getSharedFolderNamePk())
					&& ((UserFolder) folders.get(ctr)).isAllowRead() == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * If download transaction is to be notified to the owners of the folder on which this notification is enabled
	 */
	private void notifyDownload(FolderHolder folderHolder, String folderName, File file, boolean completedTransfer, long timeTaken) {
		// Joins the addresses of download-flagged notifications with ", ". For example, two
		// flagged entries give "first, second".
		StringBuffer notifyTo = new StringBuffer();
		for(int ctr = 0; ctr < folderHolder.getNotifications().size(); ctr++) {
			if(((NotificationBean) folderHolder.getNotifications().get(ctr)).isDownload() == false)
				continue;
			if(notifyTo.length() == 0)
				notifyTo.append(((NotificationBean) folderHolder.getNotifications().get(ctr)).getEmail());
			else
				notifyTo.append(", ").append(((NotificationBean) folderHolder.getNotifications().get(ctr)).getEmail());
		}
		// If a public shared file was created, then notify to the creator of the public link
		if(request.getAttribute("NotifyToPublicLinkCreator") != null) {
			String notifyToPublicLinkCreator = (String) request.getAttribute("NotifyToPublicLinkCreator");
			// The creator is added only if their address is not already a case-insensitive
			// substring of the joined list.
			if(notifyTo.toString().toLowerCase().indexOf(notifyToPublicLinkCreator.toLowerCase()) == -1) {  // if not already in the list
				if(notifyTo.length() == 0)
					notifyTo.append(notifyToPublicLinkCreator);
				else
					notifyTo.append(", ").append(notifyToPublicLinkCreator);
			}
		}
		// With no recipients, the method returns before the template is read or fetched.
		if(notifyTo.length() == 0)
			return;

		String msgBody = getDownloadNotificationText();
		String subject = AppConfig.getInstance().getStringValue("DNotificationSubject", "Download notification");
		Hashtable<String, Object> properties = new Hashtable<String, Object>();

		String loggedInUser = worker.getLoggedInUser();
		UserHolder uh = UserManager.getInstance().fetchUserByLogin(loggedInUser);
		// The admin login, or a login with no matching user, is shown as Administrator; any other
		// user is shown by full name.
		if(uh != null && uh.getLogin().equalsIgnoreCase("admin") == false)
			properties.put("UserName", uh.getFullName());
		else
			properties.put("UserName", "Administrator");
		String clientIP = null;
		// When the UseForwardedIPForLogging system property is "true", the x-forwarded-for header
		// is passed to CommonUtils.getClientIp. A missing or empty header falls back to the remote
		// address.
		if(System.getProperty("UseForwardedIPForLogging", "false").equals("true")) {
			clientIP = request.getHeader("x-forwarded-for");
			if(clientIP == null || clientIP.length() == 0)
				clientIP = request.getRemoteAddr();
			else
				clientIP = CommonUtils.getClientIp(clientIP, true);
		} else {
			clientIP = request.getRemoteAddr();
		}
		// The user's home folder key is replaced with a readable label for the mail.
		if(folderName.equals("SYNAMAN_USER_HOME"))
			folderName = "Home folder";
		properties.put("FileName", file.getName());
		properties.put("FileSize", CommonUtils.formatSize(file.length()));
		properties.put("SharedFolderName", folderName);
		properties.put("FilePath", folderHolder.getRelativePath(file));
		properties.put("TransferTime", CommonUtils.formatDuration(timeTaken));
		properties.put("UserIP", clientIP);
		String status = completedTransfer ? "Success" : "Failed - transfer was aborted before entire file was sent.";
		properties.put("Status", status);
		// fillTemplate fills the template's placeholders from the keys put above.
		msgBody = CommonUtils.fillTemplate(msgBody, properties);
		
		MailSender mailer = getMailer();
		// The username is cleared and the sender comes from the adminEmail setting. A send failure
		// is only logged and does not change the finished download.
		mailer.setUsername("");
		mailer.setSender(AppConfig.getInstance().getStringValue("adminEmail", ""));
		try {
			mailer.send(notifyTo.toString(), "", "", subject, msgBody);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} // try
	} // notifyDownload

	@Override
	protected void send401() {
		// Unauthorized requests forward to a named view instead of sending a raw status.
		worker.forward("unauthorized", request, response);
	}

	@Override
	protected void send404() {
		worker.forward("fileNotFound", request, response);
	}

}
