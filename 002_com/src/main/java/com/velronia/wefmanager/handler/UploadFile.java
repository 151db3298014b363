/*
 * Handles file uploads into the folder currently selected in the session. handle checks write
 * permission against the user's folder mappings and the public folder list, writes audit entries,
 * delegates the transfer to uploadFiles, and then, for each stored file, sends notifications and
 * records the transfer. createUploadFile sends a name that already exists to a renamed file unless
 * overwriting is configured. notifyUsers collects the folder's upload subscribers and an optional
 * public link creator, fills a template cached in the config folder, and mails it. The session
 * attributes CurrentPathValue and CurrentMountingPoint must be set before handle runs.
 */
package com.velronia.wefmanager.handler;

import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.commons.cache.FileCache;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.upload.UploadedFile;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.wefmanager.bean.NotificationBean;
import com.velronia.wefmanager.tracker.DownloadTracker;
import com.velronia.wefmanager.fileops.FileManagerServer;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.PolicyAlertManager;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class UploadFile extends FileUpload {
	
	/** 
	 * Override the super to introduce file renaming logic
	 */
	protected File createUploadFile(String folder, String fileName, String fileType) {
		// Image uploads always go through super unchanged; other files are renamed only when the
		// overwrite setting is off and a file with the same name already exists in folder.
		if ( "image".equals(fileType)) { // User image
			return super.createUploadFile(folder, fileName, fileType);
		} else {
			 // By pass renaming logic. 
			if ( AppConfig.getInstance().getBooleanValue("overwriteExistingFileWhenUploading")) {
				return super.createUploadFile(folder, fileName, fileType);
			}	
			
			// If a file with that name already exists, use a renamed file instead.
			File existingFile = new File(folder, fileName);
			if ( existingFile.exists() ) { // existing file with same file name already exists
				File nonExistingFile = new File(folder, getRenamedFileSuffix(fileName));
				return nonExistingFile;
			} else {
				return super.createUploadFile(folder, fileName, fileType);
			}
		}
	}


	/**
	 * Reads UploadNotification.txt from the config folder, downloading it from the patches root
	 * URL and writing it there on first use, so later calls read the local copy. A failed download
	 * or read returns a fixed message instead of throwing, and that message then becomes the email
	 * body.
	 */
	private String getNotificationBody() {
		String configFolder = StaticConfig.getInstance().getConfigFolder();
		File f = new File(configFolder + "UploadNotification.txt");
		if ( !f.exists() ) {
			try {
				String body = CommonUtils.fetchUrlContent(StaticConfig.getInstance().getPatchesRootUrl() + "UploadNotification.txt");
				CommonUtils.writeToFile(f, body);
			} catch (VelroniaException e2) {
				LoggingFW.log(40000, this, "Unable to fetch necessary file from Examplesoft's website.");
				return "Unable to fetch necessary file from Examplesoft's website.";
			}
		}
		
		try {
			String body = CommonUtils.readFile(f);
			return body;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return "Unable to get email body due to an internal server error.";
		}
	}
	
	
	
	/**
	 * Performs user authorization, then delegates to super for actual upload.
	 */
	public boolean handle() {
		// Without a current path there is no target folder, so the attempt is only logged and the
		// request is reported as handled.
		String currentPath = (String) request.getSession().getAttribute("CurrentPathValue");
		if ( currentPath == null || currentPath.trim().length() == 0 ) {
			LoggingFW.log(40000, this, "Current path does not exist in session. Cannot upload.");
			return true;
		}
		
		//
		// Writing is refused when the mounting point is a mapped user folder or
		// a public folder that does not allow writes.
		//
		boolean auth = false;
		
		// If this was a PLC getting ready to upload, then we should be let the file go in even without
		// checking for public/private
		if ( request.getAttribute("AllowUpdateWithoutAuth") != null ) {
			auth = true;
		} else { 
			// This branch runs only when AllowUpdateWithoutAuth is absent; when that attribute is
			// set, both folder checks are skipped.
			String curMountingPoint = (String) request.getSession().getAttribute("CurrentMountingPoint");
			String usrName = worker.getLoginId();

			// A trailing $ marks a public folder; stripping it lets the name match both the
			// mapping key and a public folder's shared name, so Docs$ is compared as Docs.
			if ( curMountingPoint.endsWith("$") ) { // Public folder
				curMountingPoint = curMountingPoint.substring(0, curMountingPoint.length() - 1);
			}

			// Writing is allowed by default and refused when a mapping for this folder has writes
			// disabled, or when a public folder with this name disallows public writes.
			auth = true;
			UserHolder uh = UserManager.getInstance().fetchUserByLogin(usrName);
			List mapping = (uh == null) ? null : uh.getFolderMappings();
			for (int ii=0; mapping != null && ii<mapping.size(); ii++) {
				if ( curMountingPoint.equals(((UserFolder)mapping.get(ii)).getSharedFolderNamePk())
						&& !((UserFolder)mapping.get(ii)).isAllowWrite() ) {
					auth = false;
					break;
				}
			}
			if ( auth ) {
				List publicFolders = UserManager.getInstance().getPublicFolders();
				for (Iterator iter = publicFolders.iterator(); iter.hasNext();) {
					FolderHolder fh = (FolderHolder) iter.next();
					if ( curMountingPoint.equals(fh.getSharedName()) && !fh.isPublicWrite() ) {
						auth = false;
						break;
					}
				}
			}
		}
		if ( !auth ) {
			// A refused write raises a policy alert naming the current path and the login, then
			// returns without uploading anything.
			PolicyAlertManager.getInstance().sendPolicyAlert(request, 3, "A write attempt was made to a restricted folder. " + currentPath, worker.getLoginId());
			return true;
		}
		
		
		// delayedNotify=1 pauses before the upload for the wait.timeout.for.user.comments system
		// property, 500 ms by default; a non-numeric value makes parseInt throw.
		boolean delayedNotify = (request.getParameter("delayedNotify")==null)?false:request.getParameter("delayedNotify").equals("1");
		if ( delayedNotify ) {
			// Pause, for user has typed comments.
			int waitTimeout = Integer.parseInt(System.getProperty("wait.timeout.for.user.comments", "500"));
			CommonUtils.sleep(waitTimeout);
		}
		
		
		
		String file = "";
				
		//
		// Proceed with uploading file. Audit before, send email notification after upload is complete
		//
		
		long time = System.currentTimeMillis();
		LoggingFW.log(10000, this, "Uploading file to " + currentPath);

		// Log the action
		AuditLogger.getInstance().logAction(request, 20, "Uploading to " + currentPath);
		
		List ret = uploadFiles(request, "dnload", file, currentPath);
		
		// timeTaken covers the whole batch, so every file's notification reports the same transfer
		// time.
		long timeTaken = System.currentTimeMillis() - time;
		
		// A null or empty result means nothing was stored, so no notification or transfer record
		// is made.
		if ( ret == null || ret.size() <= 0 ) {
			LoggingFW.log(10000, this, "Did not upload any file. ");
		} else {
			LoggingFW.log(10000, this, ret.size() + " file(s) have been uploaded.");
			// Read again and stripped of $ because notifyUsers uses it as the folder key for
			// fetchFolderByPk.
			String curMountingPoint = (String) request.getSession().getAttribute("CurrentMountingPoint");
			if ( curMountingPoint.endsWith("$") ) { // Public folder
				curMountingPoint = curMountingPoint.substring(0, curMountingPoint.length() - 1);
			}

			// For each stored file: an audit entry, a notification and a transfer record, with a
			// placeholder user name when the worker has no login id.
			for (int ii=0; ii<ret.size(); ii++) {
				// Log the action
				AuditLogger.getInstance().logAction(request, 12, "File name: " + ((UploadedFile)ret.get(ii)).getFileName());
				LoggingFW.log(10000, this, "User's comment: " + ((UploadedFile)ret.get(ii)).getComment());
		
				notifyUsers(curMountingPoint, new File(((UploadedFile)ret.get(ii)).getFilePath()), true, timeTaken, 
						((UploadedFile)ret.get(ii)).getComment());
				
				DownloadTracker.getInstance().recordTransfer(request, new File(((UploadedFile)ret.get(ii)).getFilePath()), 
						2, (worker.getLoginId()==null)?"--UnknownUser--":worker.getLoginId(),
								1, this, ((UploadedFile)ret.get(ii)).getComment());
			}
		}
		
		return true;
	}
	
	/**
	 * Sends an upload notification email to the folder's subscribers and, when set,
	 * to the creator of the public link used for the upload.
	 * @param parentPath
	 * @param file
	 * @param success
	 * @param transferTime
	 * @param userComments
	 */
	public void notifyUsers(String parentPath, File file, 
			boolean success, long transferTime, String userComments) {
		// Falls back to the public link session user name when the worker has no login; uh may
		// still be null, in which case the template shows Administrator.
		String userName = worker.getLoginId();
		if ( userName == null ) {
			userName = (String) request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE");
		}
		UserHolder uh = UserManager.getInstance().fetchUserByLogin(userName);
		
		StringBuffer to = new StringBuffer();
		// Returns before any email is sent or comment is saved if the folder cannot be resolved.
		FolderHolder fh = UserManager.getInstance().fetchFolderByPk(parentPath, uh);
		if ( fh == null ) {
			LoggingFW.log(40000, this, "Wanted to send upload notification but FolderHolder is null.");
			return;
		}
		// Recipients are the emails of notification entries flagged for upload, joined with a
		// comma and a space.
		for (int ii=0; ii < fh.getNotifications().size(); ii++ ) {
			if ( ((NotificationBean)  fh.getNotifications().get(ii)).isUpload()) {
				if ( to.length() == 0 ) {
					to.append(((NotificationBean)fh.getNotifications().get(ii)).getEmail());
				} else {
					to.append(", " + ((NotificationBean)fh.getNotifications().get(ii)).getEmail());
				}
			}
		}

		/*
		 * When upload happens using a public link, the link creator is notified
		 * as well. 
		 */
		if ( request.getAttribute("NotifyToPublicLinkCreator") != null ) {
			String plcL = (String) request.getAttribute("NotifyToPublicLinkCreator");
			// Look up the user. If not found, then plcL might have been the 
			// user's email address in which case we can use it directly
			UserHolder plcUser = UserManager.getInstance().fetchUserByLogin(plcL);
			if ( plcUser != null )
				plcL = plcUser.getEmail();
			
			// Make sure the user is not already on the notification list
			if ( to.toString().toLowerCase().indexOf(plcL.toLowerCase()) == -1 ) {
				if ( to.length() == 0 ) {
					to.append(plcL);
				} else {
					to.append(", " + plcL);
				}
			}
		}
		
		// With no recipients, the method returns here, so no email is sent and the user comment is
		// not saved either.
		if ( to.length() == 0 ) {
			return;
		}
		
		String body = getNotificationBody();
		String subject = AppConfig.getInstance().getStringValue("UNotificationSubject", "Upload notification");
		
		Hashtable map = new Hashtable();
		// A missing user or the admin login is shown as Administrator in the template.
		if ( uh == null || uh.getLogin().equalsIgnoreCase("admin")) {
			map.put("UserName", "Administrator");
		} else {
			map.put("UserName", uh.getFullName());
		}
		
		String userIp = "";
		// With UseForwardedIPForLogging set to true, the address comes from x-forwarded-for
		// through extractClientAddress when that header is present, otherwise from the socket's
		// remote address.
		if (System.getProperty("UseForwardedIPForLogging", "false").equals("true") ) {
			String remoteIp = request.getHeader("x-forwarded-for");
			if ( remoteIp == null || remoteIp.length() == 0 ) {
				remoteIp = request.getRemoteAddr();
				userIp = remoteIp;
			} else {
				remoteIp = CommonUtils.extractClientAddress((String) remoteIp, true);
				userIp = remoteIp;
			}
		} else {
			userIp = request.getRemoteAddr();
		}

		//
		// The user's home folder is shown under a friendly name
		//
		String sfn = "";
		if (parentPath.equals("SYNAMAN_USER_HOME")) {
			sfn = "Home folder";
		} else {
			sfn = parentPath;
		}
		
		// For batch downloads, precomputed request attributes replace the single file's name, path
		// and size.
		if ( request.getAttribute("MultipleDownloads") != null  ) {
			map.put("FileName", (String) request.getAttribute("MultipleDownloads"));
			map.put("FilePath", (String) request.getAttribute("MultipleDownloadsPath"));
			map.put("FileSize", (String) request.getAttribute("TotalBatchTransferSize"));
		} else {
			map.put("FileName", file.getName());
			map.put("FileSize", CommonUtils.formatSize(file.length()));
			map.put("FilePath", fh.getRelativePath(file));
		}
		map.put("SharedFolderName", sfn);
		map.put("TransferTime", CommonUtils.formatElapsedTime(transferTime));
		map.put("UserIP", userIp);
	
		map.put("Status", success?"Success":"Failed - transfer was aborted before entire file was sent.");
		// Placeholders named by the map keys are substituted into the template text.
		body = CommonUtils.replacePlaceholders(body, map);
		
		// Comments are always appended to the email body, but they are saved to the file comment
		// cache only when ignoreCommentsFromPublicLinkUpload is off and the text passes the
		// fileNote parameter check.
		if ( userComments != null && userComments.trim().length() > 0) {
			body += "\r\n\r\nComments:\r\n" + userComments;
			if ( !AppConfig.getInstance().getBooleanValue("ignoreCommentsFromPublicLinkUpload")) {
				// If invalid parameters were provided in the comment, then don't use them
				if ( BaseHandler.isParameterValueKosher("fileNote", userComments, false)) {
					FileCache.getInstance().save(FileManagerServer.getFileCommentsDir(),
							file, userComments, "Uploaded from " + userIp);
				} else {
					// Log it
					LoggingFW.log(30000, this, "File comment sent from "
							+ request.getRemoteAddr() + " contains potentially dangerous characters. Will ignore the comment. " 
							+  userComments	);
				}
			}
		}

		// Sent from the configured adminEmail with an empty display name; a send failure is only
		// logged.
		SmtpMailer mailer = getMailer();
		mailer.setFromName("");
		mailer.setFromAddress(AppConfig.getInstance().getStringValue("adminEmail", ""));
		try {
			mailer.sendEmail(to.toString(), "", "", subject, body);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

}
