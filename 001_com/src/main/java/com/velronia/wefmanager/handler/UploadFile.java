/*
 * Stores uploaded files in the folder path kept in the session, then emails upload notifications.
 * handle checks the session path and blocks uploads to a mapped folder the user may not write. It
 * delegates storage to the inherited uploadFiles and calls notifyUsers once per stored file.
 * notifyUsers collects recipients from the folder's notification settings plus an optional
 * public-link creator, fills the template from getNotificationBody, and sends one mail.
 */
package com.velronia.wefmanager.handler;

import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailSender;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.upload.UploadedFileInfo;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.wefmanager.bean.NotificationBean;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.AuditTrail;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

/**
 * Handles request to upload file(s) to the server.
 */
public class UploadFile extends FileUpload {

    /**
     * The template is kept as UploadNotification.txt in the config folder. When the file is
     * missing, it is downloaded from the patches root URL and written there; when it exists, the
     * local copy is read. On a download or read failure, an error sentence is returned and becomes
     * the mail body.
     */
    private String getNotificationBody(){
    	// Check if notification file exists in configuration folder. If not, download
    	String fileName = StaticConfig.getInstance().getConfigFolder() + "UploadNotification.txt";
    	File notificationFile = new File(fileName);
    	if (!notificationFile.exists()){
    		try {
				String patchUrl = StaticConfig.getInstance().getPatchesRootUrl() + "UploadNotification.txt";
				String message  = CommonUtil.fetchUrl(patchUrl);
				CommonUtil.writeFile(notificationFile, message);
				
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, "Unable to fetch necessary file from Examplesoft's website.");
				return "Unable to fetch necessary file from Examplesoft's website.";
			}
    	}
    	
    	// Open the file in folder and read its contents
    	try {
			return CommonUtil.readFile(notificationFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return "Unable to get email body due to an internal server error.";
		}
    }	
	
    public boolean handle(){
		// We will receive the upload path and let super class do processing
		boolean allowUpload = true;
		// The upload target comes only from the session. A missing or blank path means nothing is
		// uploaded, and true is still returned.
		String uploadPath = (String)request.getSession().getAttribute("CurrentPathValue");
		if (uploadPath == null || uploadPath.trim().length()==0){
			LoggingFW.log(40000, this, "Current path does not exist in session. Cannot upload.");
			return true;
		}

		// The permission check is skipped when AllowUpdateWithoutAuth is already set on the
		// request.
		if (request.getAttribute("AllowUpdateWithoutAuth")==null){
			// User could be trying to upload to a folder for which permission has not been granted

			String userFolderName = (String)request.getSession().getAttribute("CurrentMountingPoint");
			String userName = worker.getLoginName();
			// A trailing "$" is dropped before comparing, so "Docs$" matches a mapping for "Docs".
			if (userFolderName.endsWith("$")){
				userFolderName = userFolderName.substring(0, userFolderName.length()-1);
			}
			
			UserHolder userHolder = UserManager.getInstance().fetchUserByLogin(userName);
			List userMappedFolders = (userHolder == null) ? null : userHolder.getFolderMappings();
			// Only a matching mapping without write permission blocks the upload. An unmapped
			// folder or an unknown user is allowed.
			for (int i=0; userMappedFolders != null && i < userMappedFolders.size(); i++){
				if (userFolderName.equals(((UserFolder)userMappedFolders.get(i)).getSharedFolderNamePk())
						&& !((UserFolder)userMappedFolders.get(i)).isAllowWrite()){
					allowUpload = false;
					break;
				}
			}
		}
		
		if (!allowUpload){
			// A blocked attempt is recorded in the audit trail, and the handler returns without
			// uploading anything or setting an error for the page.
			AuditTrail.getInstance().log(request, 3, "A write attempt was made to a restricted folder. " + uploadPath, worker.getLoginName());
			return true;
		}
		
		// Timing covers the whole uploadFiles call, so every file in one request reports the same
		// total transfer time.
		long startTime = System.currentTimeMillis();
		LoggingFW.log(10000, this, "Uploading file to " + uploadPath);
		AuditLogger.getInstance().log(request, 20, "Uploading to " + uploadPath);
		List uploadedFiles = uploadFiles(request, "dnload", "", uploadPath);
		long timeTakenForUpload = System.currentTimeMillis() - startTime;
		if (uploadedFiles == null || uploadedFiles.size() <= 0){
			LoggingFW.log(10000, this, "Did not upload any file. ");
			return true;
		}
		LoggingFW.log(10000, this, uploadedFiles.size() + " file(s) have been uploaded.");

		// Send email notifications
		String uFolderName = (String)request.getSession().getAttribute("CurrentMountingPoint");
		// The same "$" trimming is applied so the folder lookup in notifyUsers uses the bare name.
		if (uFolderName.endsWith("$")){
			uFolderName = uFolderName.substring(0, uFolderName.length()-1);
		}
		for (int i=0; i<uploadedFiles.size(); i++){
			AuditLogger.getInstance().log(request, 12, "File name: " + ((UploadedFileInfo)uploadedFiles.get(i)).getFileName());
			// Each file triggers its own notification mail, always with status true.
			notifyUsers(uFolderName, new File(((UploadedFileInfo)uploadedFiles.get(i)).getPath()), true, timeTakenForUpload);
		}
		
		return true;		
	}	
	
	
    /**
     * status false sets the Status tag to the aborted-transfer text.
     */
    public void notifyUsers(String sharedFolderName, File file, boolean status, long timeTaken){
    	String userName =  worker.getLoginName();
    	// When a public link is used, there is no logged-in user name
    	if (userName == null){
    		// Uploads through a public link have no login name, so the name stored in the session
    		// for the link is used.
    		userName = (String)request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE");
    	}

    	UserHolder userHolder = UserManager.getInstance().fetchUserByLogin(userName);

    	StringBuffer notifyTo = new StringBuffer();
    	// userHolder may be null here and is passed on unchanged. A null folder means no mail is
    	// sent.
    	FolderHolder fh = UserManager.getInstance().fetchFolderByPk(sharedFolderName, userHolder);
    	if (fh == null){
    		LoggingFW.log(40000, this, "Wanted to send upload notification but FolderHolder is null.");
    		return;
    	}

    	for (int i=0; i<fh.getNotifications().size(); i++){
    		// Only entries with the upload flag set contribute an address. Addresses are joined
    		// with ", ".
    		if ((((NotificationBean)fh.getNotifications().get(i))).isUpload()){
    			if (notifyTo.length() == 0){
    				notifyTo.append(((NotificationBean)fh.getNotifications().get(i)).getEmail());
    			} else{
    				notifyTo.append(", ").append(((NotificationBean)fh.getNotifications().get(i)).getEmail());
    			}
    		}
    	}

    	// Check if public link creator wants this user to be notified
		if (request.getAttribute("NotifyToPublicLinkCreator")!=null){
			String linkCreator = (String)request.getAttribute("NotifyToPublicLinkCreator");
			// The duplicate test is a case-insensitive search for the creator's text anywhere in
			// the joined list. If it is found, the creator is not added again.
			if (notifyTo.toString().toLowerCase().indexOf(linkCreator.toLowerCase())==-1){
				// The public link creator wants to get notified. Add it
				if (notifyTo.length()==0){
					notifyTo.append(linkCreator);
				} else{
					notifyTo.append(", ").append(linkCreator);
				}
			}
		}
    	
    	if (notifyTo.length()==0){
    		// Nobody wants to get notified for this action
    		return;
    	}

    	// Get body and subject
    	String body = getNotificationBody();
    	String subject = AppConfig.getInstance().getStringValue("UNotificationSubject", "Upload notification");
    	
   		// Replace template tags with values
   		Hashtable tags = new Hashtable();
   		
   		// An unknown user or the admin login appears as "Administrator" in the mail.
   		if (userHolder==null || userHolder.getLogin().equalsIgnoreCase("admin")){
   			tags.put("UserName", "Administrator");
   		} else{
   			tags.put("UserName", userHolder.getFullName());
   		}
   		
   		// Get remote IP
   		String remoteIP = "";
   		// The forwarded header is used only when the system property UseForwardedIPForLogging is
   		// "true". An empty header falls back to the socket address.
   		if ("true".equals(System.getProperty("UseForwardedIPForLogging", "false"))){
   			String forwardedIP = request.getHeader("x-forwarded-for");
   			if (forwardedIP == null || forwardedIP.length() == 0){
   				remoteIP = request.getRemoteAddr();
   			} else{
   				remoteIP = CommonUtil.extractClientIP(forwardedIP, true);
   			}   			
   		} else{
   			remoteIP = request.getRemoteAddr();  			
   		}

   		// The home folder key is shown to recipients as "Home folder".
   		if (sharedFolderName.equals("SYNAMAN_USER_HOME")){
   			sharedFolderName = "Home folder";
   		}
   		
		tags.put("FileName", file.getName());
		tags.put("FileSize", CommonUtil.formatSize(file.length()));
		tags.put("SharedFolderName", sharedFolderName);
		tags.put("FilePath", fh.getRelativePath(file));
		tags.put("TransferTime", CommonUtil.formatDuration(timeTaken));
		tags.put("UserIP", remoteIP);
		tags.put("Status", status ? "Success" : "Failed - transfer was aborted before entire file was sent.");
		
		body = CommonUtil.replaceTags(body, tags);		
   		
    	// Send email to multiple destinations
    	MailSender mailer = getMailer();
    	// The sender name is blank, and the sender email comes from adminEmail, defaulting to
    	// empty.
    	mailer.setSenderName("");
    	mailer.setSenderEmail(AppConfig.getInstance().getStringValue("adminEmail", ""));
    	
    	try {
			// A single send goes to all recipients, and a failure is only logged.
			mailer.send(notifyTo.toString(), "", "", subject, body);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}    	
    	
	}
    
}
