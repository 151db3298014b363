/*
 * Serves an XML-over-HTTP file manager API. handle reads the "s" parameter and dispatches to one
 * of these tasks: listing, mounting points, zip/unzip, cut/copy/paste, delete, rename, new folder,
 * public links, chunked upload, file info, configuration, file notes or batch bracketing. Each
 * reply is a <reply> envelope built by displayAnswer. Most tasks first call validateUser, which
 * authenticates through SessionManager and may adopt the "u" parameter as the login, then hand the
 * file work to FileManager or FileManagerServer. The session carries state between requests: a
 * batch start and end (task 19) brackets uploads whose chunks (task 11) add to a running size, and
 * a renamed upload target chosen on chunk 1 is reused by later chunks.
 */
package com.velronia.wefmanager.handler.webservice;

import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.PasteOptionsForOneFile;
import com.velronia.ajaxfe.server.FileManager;
import com.velronia.commons.ant.StreamUtils;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.sradef.util.RuntimeStatus;
import com.velronia.wefmanager.fileops.FileManagerServer;
import com.velronia.wefmanager.handler.DownloadFile;
import com.velronia.wefmanager.handler.UploadFile;
import com.velronia.wefmanager.tracker.DownloadTracker;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.UsageTipDisplayer;
import com.velronia.wefmanager.util.PolicyAlertManager;
import com.velronia.wefmanager.util.SessionManager;
import com.velronia.wefmanager.util.LicenseManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

/**
* Web service handler for file operations. The request parameter "s" selects the task to perform.
*/
public class WebService extends BaseHandler {
	
	public static final String CONTENT_TYPE  = "Content-type";
	public static final String MULTIPART_FORM_DATA = "multipart/form-data";
	public static final String MULTIPART_MIXED = "multipart/mixed";
	public static final String MULTIPART = "multipart/";
	/**
	 * Upload requests (task 11) must carry a Content-type that begins with this value; any other
	 * type is answered as an internal server error.
	 */
	public static final String OCTET_STREAM = "application/octet-stream";
    
	/**
	 * Shared by all instances of the handler. It grows each time validateUser adopts a login from
	 * the "u" parameter, and logMessage prints it, padded, at the start of every debug line.
	 */
	protected static long lcid = 0;
	
	/*
	 * Sets the content type and the character encoding before writing the answer.
	 */
    protected  void displayAnswer(int code, String statusMessage, String data) {
    	// Headers are set before the body is written, because once the output is flushed the
    	// response is committed and later header changes have no effect.
    	response.setContentType("text/xml");
    	response.setCharacterEncoding("UTF-8");
    	// A null payload becomes an empty payload element instead of the text null that
    	// StringBuffer.append would print.
    	if ( data==null) data="";
    	
    	try {
			displayAnswer(response.getOutputStream(), code, statusMessage, data);
		} catch (IOException e) {
			// Write failures are only logged; the caller gets no signal, and the client keeps
			// whatever was already sent.
			LoggingFW.log(40000, this, e.getMessage());
		}
    }
    
	/**
	 * Displays the answer in XML format
	 */
	protected void displayAnswer(OutputStream outStream, int code, String statusMessage, String data)  throws IOException {
    	// The whole envelope is built in memory and written in one call. The status message is
    	// wrapped in CDATA, but data is appended raw, so callers must pass well-formed XML
    	// fragments and escape values themselves.
    	StringBuffer sb = new StringBuffer(2048); 
    	String NEW_LINE = "\r\n";
    	
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(NEW_LINE).append(NEW_LINE);
		sb.append("<reply>").append(NEW_LINE);
		sb.append("    <response code=\"").append(code).append("\">").append(NEW_LINE);
		sb.append("        <message><![CDATA[").append(statusMessage).append("]]></message>").append(NEW_LINE);
		sb.append("        <payload>").append(data).append("</payload>").append(NEW_LINE);
		sb.append("    </response>").append(NEW_LINE);
		sb.append("</reply>").append(NEW_LINE);
		
		// Encoded explicitly as UTF-8 so the bytes match the XML declaration and the charset set
		// by the wrapper, whatever the platform default is.
		outStream.write(sb.toString().getBytes("UTF-8"));
	}
	
	/**
	 * Code 2 is the reply for failed authentication or a rejected file name; the caller returns
	 * right after it without doing its work.
	 */
	private void notAuthorized() {
		displayAnswer(2, "Not authorized", "");
	}

	/**
	 * Overrides the base handler so server errors reach clients in the same XML envelope, with
	 * code -1.
	 */
	@Override
	protected void displayInternalServerError() {
		displayAnswer(-1, "Internal server error", "");
    }
    
	/**
	 * Code -5 tells the client that the requested mounting-point source needs a higher edition
	 * (see task 3).
	 */
	protected void displayNotEE() {
    	displayAnswer(-5, "Feature not available", "");
    }

    /**
     * Displays the time at which this service started to run, the current time 
     * and how long the service has been running.
     */
	private void displayStatus() {
		// The start time comes from the process-wide RuntimeStatus; the running time is the
		// difference in milliseconds. For example, start 1,000 and now 61,000 gives 60,000 ms
		// passed to formatDuration.
		RuntimeStatus rt = RuntimeStatus.getInstance();
		long startTime = rt.getStartTime();
		long currentTime = System.currentTimeMillis();
		
		logMessage("Displaying status");
		
		// Code 1. This is also the reply for a missing or unknown "s" value, and it is the first
		// thing sent for a shutdown request.
		displayAnswer(1, "OK", 
				"    <runningSince>" + CommonUtils.formatDateTime(startTime) + "</runningSince>"+  
				"    <currentTime>"	 + CommonUtils.formatDateTime(currentTime) + "</currentTime>"+ 
				"    <runningFor>"	 + CommonUtils.formatDuration(currentTime - startTime) + "</runningFor>");	
	}
    
	
	/**
	 * List the files
	 */
	private void listFiles() {
		
		if ( validateUser() == false ) {
			notAuthorized();
			return;
		}
		
		String shareFolder = request.getParameter("mp");
		String relativePath = request.getParameter("fp");			// return files in this path
		String filter = request.getParameter("fs");					// return files matching this filter
		
		logMessage("Fetching file list. ShareFolder = " + shareFolder + ", path = " + relativePath + ", filter = " + filter);
		
		// The filter must be present but may be empty, while the shared folder must be non-empty.
		// Any missing value is reported to the client and raised as a policy alert tagged with the
		// login.
		if ( shareFolder == null || shareFolder.length() == 0 || relativePath == null || filter == null) {
			displayError("Error", "Incomplete request");
			PolicyAlertManager.getInstance().sendPolicyAlert(request, 2, "User tried to switch to pass invalid parameters. This could be a hacking attempt. ", worker.getLogin());
			return;
		}

		FileHolder[] files = null;
		try {
			// FileManager resolves the shared folder and relative path for this request's user. An
			// exception ends the request with an internal server error rather than an empty list.
			files = FileManager.getInstance().getFiles(request, shareFolder, relativePath, filter );
		} catch (AFEException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}

		StringBuffer buffer = new StringBuffer();
		// A null or empty result still produces an OK reply, with an empty payload.
		if ( files != null && files.length > 0 ) {
			for(int i=0; i<files.length; i++) {
				String str = files[i].getName();	
				LoggingFW.log(10000, this, "Path: " + str);	

				buffer.append("<file ");
				buffer.append("lmd=\"").append(files[i].getModifiedDate()).append("\" ");
				buffer.append("ip=\"").append(files[i].getImagePath()).append("\" ");
				// Only the path attribute is XML-escaped. The name goes into CDATA, and the date,
				// image path, size and directory flag are written as returned.
				buffer.append("path=\"").append(StringEscapeUtils.escapeXml(files[i].getPath())).append("\" ");
				buffer.append("size=\"").append(files[i].getSizeInBytes()).append("\" ");
				// The id attribute carries the directory flag as true or false.
				buffer.append("id=\"").append(files[i].isDirectory()).append("\" ");
				buffer.append("><![CDATA[").append(files[i].getName()).append("]]>");
				buffer.append("</file>\r\n");
			}
		}
		
		// Code 4 matches the task number that asked for the listing.
		displayAnswer(4, "OK", buffer.toString());
	}
	
    
	
	/**
	 * Dispatches on the "s" parameter, and every branch writes its own reply. The method always
	 * returns true, so the base handler treats the request as handled even when it failed.
	 */
	@Override
	public boolean handle() {
		String task = null;
		
		// Task r is tested first and needs no login. Both "t" and "u" must be numeric before the
		// shutdown test runs.
		if ( (task = request.getParameter("s"))!=null && task.equals("r") ) { //shutdown the server.
			//s=r&t=123&u=123
			logMessage("Termination request received");
			// The status reply is written before any check, so the caller gets it whether or not
			// the server actually shuts down.
			displayStatus();
			String token = request.getParameter("t");
			String layer = request.getParameter("u");
			if ( token !=null && CommonUtils.isNumber(token) == true && layer != null && CommonUtils.isNumber(layer) == true ) {
				long time = Long.parseLong(token);
				long nbr = Long.parseLong(layer);

				// At this point we should check if the request originated from our app
				// If it did, we should shutdown. Otherwise we should not do anything

				if ( ((time + nbr) / 53) == time )  { // only requests from the local machine may shut down the server
					String remoteAddress = request.getRemoteAddr();
					// Prefix matching accepts the IPv4 loopback and the full-form IPv6 loopback.
					// Requests from other hosts never trigger shutdown, and the remote address is
					// passed on to RuntimeStatus.
					if ( remoteAddress.startsWith("127.0.0.1") || remoteAddress.startsWith("0:0:0:0:0:0:0:1") ) {
						RuntimeStatus.getInstance().shutdown(request.getRemoteAddr());
					}
				}
			} 
		} else {
			
			// Task 3 lists the user's mounting points with their read and write flags.
			if( task!=null && task.equals("3")) {  
				// Request for mounting points. 

				if ( validateUser() == false ) {
					notAuthorized();
					return true;
				}
				
				LicenseManager license = new LicenseManager();
				boolean isAllowed;
				String source = request.getParameter("src");
				// Sources ip, id, ap and ad, in any letter case, are always served. Any other or
				// missing src needs edition 3 or higher; otherwise code -5 is sent and nothing
				// else.
				if ( source != null && (source.equalsIgnoreCase("ip") || source.equalsIgnoreCase("id") 
						|| source.equalsIgnoreCase("ap") || source.equalsIgnoreCase("ad")) ) {
					isAllowed = true;
				} else if ( license.getEdition() < 3 ) {
					// Other sources require a higher edition
					displayNotEE();
					isAllowed = false;
				} else {
					isAllowed = true;
				}
				
				if ( isAllowed ) {
					logMessage("Fetching folder list");
					StringBuffer sb = new StringBuffer();

					try {
						MountingPoint[] mountingPoints = FileManager.getInstance().getMountingPoints(request);
						for(int i=0; i<mountingPoints.length; i++) {
							String path = mountingPoints[i].getPath();
							// A trailing $ on a mounting-point path is dropped before escaping, so
							// docs$ is sent as docs.
							if ( path != null && path.endsWith("$")) path = path.substring(0, path.length() - 1);
							path = StringEscapeUtils.escapeXml(path);
							
							sb.append("<mountingPoint allowRead=\"").append(mountingPoints[i].isReadAllowed());
							sb.append("\" allowWrite=\"").append(mountingPoints[i].isWriteAllowed());
							sb.append("\">").append(path).append("</mountingPoint>");
						}
					} catch (AFEException afe) {
						// On failure the error is only logged. The client still gets code 3 OK
						// with whatever entries were built, which is none if the fetch itself
						// failed.
						LoggingFW.log(40000, this, "Unable to fetch mounting points. " + afe.getMessage());
					}

					displayAnswer(3, "OK", sb.toString());
				}
				return true;

			} else if( task!=null && task.equals("4")) { // get the current directory structure.
				
				// listFiles does its own authentication and parameter checks.
				listFiles();
				
			// Zip a file
			} else if( task!=null && task.equals("5")) {  
				// Zip 
				if ( validateUser() == false ) {
					notAuthorized();
					return true;
				}

				String shareFolder = request.getParameter("mp");
				String relativePath = request.getParameter("fp");								// return files in this path
				String filesSeparatedByPipe = request.getParameter("flist");	// files to zip, separated by pipe
				String targetFile = request.getParameter("zfn");					// name of zip file
				logMessage("Zip files. Shared Folder = " + shareFolder + ", path = " + relativePath + ", fileList = " + filesSeparatedByPipe);

				if ( shareFolder == null || shareFolder.length() == 0 || relativePath == null ) {
					displayError("Error", "Incomplete request");
					PolicyAlertManager.getInstance().sendPolicyAlert(request, 2, "User tried to switch to pass invalid parameters. This could be a hacking attempt. ", worker.getLogin());
					return true;
				} 

				// The flist value is split on pipes, so a.txt|b.txt becomes two names. zfn is
				// passed through as given and names the archive.
				String[] initialFileList = (new TokenList(filesSeparatedByPipe, "|")).toStringArray();

				try {
					String zipWarningMessage = FileManager.getInstance().zipFiles(request, shareFolder, relativePath, targetFile, initialFileList);
					// A null result means success. Any warning becomes an ERROR reply, with its
					// text placed unescaped inside errorMessage.
					if ( zipWarningMessage == null ) {
						displayAnswer(5, "OK", "");						
					} else {
						displayAnswer(5, "ERROR", "<errorMessage>" + zipWarningMessage + "</errorMessage>");	
					}
					
				} catch (AFEException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
					displayInternalServerError();
				}

			// Extract files
			} else if( task!=null && task.equals("6")) {  
				// Extract zipped file
				if ( validateUser() == false ) {
					notAuthorized();
					return true;
				}

				String shareFolder = request.getParameter("mp");
				String relativePath = request.getParameter("fp");								// return files in this path
				String targetFile = request.getParameter("zfn");						// name of file

				logMessage("Extract zipped files. Shared Folder = " + shareFolder + ", path = " + relativePath + ", File Name = " + targetFile);

				if ( shareFolder == null || shareFolder.length() == 0 || relativePath == null ) {
					displayError("Error", "Incomplete request");
					PolicyAlertManager.getInstance().sendPolicyAlert(request, 2, "User tried to switch to pass invalid parameters. This could be a hacking attempt. ", worker.getLogin());
					return true;
				} 
				try {
					String unzipWarningMessage = FileManager.getInstance().unzipFiles(request, shareFolder, relativePath, targetFile);
					// Only messages that start with "ERROR: " (the prefix followed by a space)
					// count as failure. Other warnings still produce an OK reply, and their text
					// is not sent.
					if ( unzipWarningMessage == null || !unzipWarningMessage.startsWith("ERROR: ") ) {
						displayAnswer(6, "OK", "");						
					} else {
						displayAnswer(6, "ERROR", "<errorMessage>" + unzipWarningMessage + "</errorMessage>");	
					}
				} catch (AFEException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
					displayInternalServerError();
				}
			// Copy files
			} else if( task!=null && task.equals("7")) {  
				// Tasks 7 and 8 share one routine; the flag picks copy (true) or cut (false) and
				// also sets the reply code.
				cutOrCopyFiles(true);
			// Cut files
			} else if( task!=null && task.equals("8")) {  
				cutOrCopyFiles(false);
			// Paste files
			} else if( task!=null && task.equals("9")) { 
				// See pasteFiles for its two-pass flow of a test run followed by an optional
				// overwrite run.
				pasteFiles();

			} else if( task!=null && task.equals("14")) {  // Delete
				if ( validateUser() == false ) {
					notAuthorized();
					return true;
				}
				String shareFolder = request.getParameter("mp");			// sharedFolder
				String path = request.getParameter("fp");								// return files in this path
				String filesSeparatedByPipe = request.getParameter("flist");	// files to delete, separated by pipe

				logMessage("Delete - SharedFolder = " + shareFolder + ", path = " + path + ", files = " + filesSeparatedByPipe);

				if ( shareFolder == null || shareFolder.length() == 0 || path == null ) {
					displayError("Error", "Incomplete request");
					PolicyAlertManager.getInstance().sendPolicyAlert(request, 2, "User tried to switch to pass invalid parameters. This could be a hacking attempt. ", worker.getLogin());
					return true;
				}

				String[] initialFileList = (new TokenList(filesSeparatedByPipe, "|")).toStringArray();

				try {
					String errMsg = FileManager.getInstance().deleteFile(request, shareFolder, path, initialFileList);
					// Delete treats a null or blank message as success, while zip and new-folder
					// accept only null.
					if ( errMsg == null || errMsg.trim().length() == 0 ) {
						displayAnswer(14, "OK", "");						
					} else {
						displayAnswer(14, "ERROR", "<errorMessage>" + errMsg +  "</errorMessage>");						
					}

				} catch (AFEException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
					displayInternalServerError();
				}
				
			} else if( task!=null && task.equals("13")) {  // Rename
				// Rename checks only authentication. Missing mp, fp, oldn or newn values are
				// passed straight to FileManager.rename, and an AFEException from it becomes an
				// internal server error.
				if ( validateUser() == false ) {
					notAuthorized();
					return true;
				}
				
				String shareFolder = request.getParameter("mp");			// sharedFolder
				String path = request.getParameter("fp");
				String oldName = request.getParameter("oldn");		
				String newName = request.getParameter("newn");		

				logMessage("Rename- SharedFolder = " + shareFolder + ", path = " + path + ", oldName = " + oldName + ", newName = " + newName);
				
				try {
					String errMsg = FileManager.getInstance().rename(request, shareFolder, path, oldName, newName);
					if ( errMsg == null || errMsg.trim().length() == 0 ) {
						displayAnswer(13, "OK", "");						
					} else {
						displayAnswer(13, "ERROR", "<errorMessage>" + errMsg +  "</errorMessage>");						
					}

				} catch (AFEException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
					displayInternalServerError();
				}
			} else if( task!=null && task.equals("12")) {  // Create new folder
				if ( validateUser() == false ) {
					notAuthorized();
					return true;
				}
				
				String shareFolder = request.getParameter("mp");			// sharedFolder
				String path = request.getParameter("fp");
				String newFolderName = request.getParameter("foldername");		

				logMessage("Create folder - SharedFolder = " + shareFolder + ", path = " + path + ", folder name = " + newFolderName);

				if ( shareFolder == null || shareFolder.length() == 0 || path == null ) {
					displayError("Error", "Incomplete request");
					PolicyAlertManager.getInstance().sendPolicyAlert(request, 2, "User tried to switch to pass invalid parameters. This could be a hacking attempt. ", worker.getLogin());
					return true;
				}

				try {
					String errMsg = FileManager.getInstance().newFolder(request, shareFolder,  path, newFolderName);
					// Only a null message counts as success here, so an empty string is reported
					// as ERROR.
					if ( errMsg == null ) {
						displayAnswer(12, "OK", "");						
					} else {
						displayAnswer(12, "ERROR", "<errorMessage>" + errMsg +  "</errorMessage>");						
					}

				} catch (AFEException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
					displayInternalServerError();
				}

				
				// Generate public upload or download link 
			} else if( task!=null && task.equals("10")) {
				if ( validateUser() == false ) {
					notAuthorized();
					return true;
				}

				String shareFolder = request.getParameter("mp");			// sharedFolder
				String path = request.getParameter("fp");
				String filesSeparatedByPipe = request.getParameter("flist");	// files to share, separated by pipe

				logMessage("Public upload/download - SharedFolder = " + shareFolder + ", path = " + path + ", files = " + filesSeparatedByPipe);


				if ( shareFolder == null || shareFolder.length() == 0 || path == null ) {
					displayError("Error", "Incomplete request");
					PolicyAlertManager.getInstance().sendPolicyAlert(request, 2, "User tried to switch to pass invalid parameters. This could be a hacking attempt. ", worker.getLogin());
					return true;
				}

				String[] initialFileList = (new TokenList(filesSeparatedByPipe, "|")).toStringArray();

				try {
					// isupload, expiration and isinternet must be present. A missing value throws
					// a NullPointerException and a non-numeric expiration a NumberFormatException;
					// both are caught below and answered as an internal server error. password
					// defaults to empty and notify to false.
					boolean isUpload = request.getParameter("isupload").equals("true");
					String urlEmailed = FileManager.getInstance().generatePublicLink(request, shareFolder, path, initialFileList, 
							isUpload, 
							Integer.parseInt(request.getParameter("expiration")),
							request.getParameter("isinternet").equals("true"), 
							request.getParameter("endUserName"), 
							request.getParameter("endUserEmail"), 
							request.getParameter("ccEmail"), 
							request.getParameter("subject"), 
							request.getParameter("comments"),
							request.getParameter("password") == null ? "" : request.getParameter("password"),
							request.getParameter("notify") == null ? false : request.getParameter("notify").equals("true")
							);
					
					// A null result is reported as -1 ERROR. Otherwise the returned text is sent
					// as the status message with code 10.
					if(urlEmailed == null) {
						displayAnswer(-1, "ERROR", "");
					} else {
					    displayAnswer(10, urlEmailed, "");						
					}
				} catch (Exception e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
					displayInternalServerError();
				}

				// File XFER
			} else if( task!=null && task.equals("11")) {  // Upload
				
				// isAllowed runs only after validateUser succeeds. It authenticates again,
				// requires fn to name a shared folder before a $, refuses folders mapped or
				// published without write, and records the folder in the session.
				if ( validateUser() == false || isAllowed()==false ) {
					notAuthorized();
					return true;
				}

				String contentType = request.getHeader(CONTENT_TYPE);
				// The raw body must be declared as application/octet-stream, and values with
				// parameters after that prefix also pass, because the chunk is read straight from
				// the request stream.
				if ( contentType == null || contentType.startsWith(OCTET_STREAM) == false ) { 
					LoggingFW.log(40000, this, "Content type for upload is not OCTET-STREAM");
					displayInternalServerError();
					return true;
				}
 
				String fileName = request.getParameter("fn");	// Format: <shared folder>$<relative path>
				int index = 0;
				// isAllowed has already refused a null fn or one without a $, so this test only
				// repeats that rule.
				if ( (index = fileName.indexOf('$'))  < 0  ) {
					LoggingFW.log(40000, this, "File name is not valid: " + fileName);
					notAuthorized();
					return true;
				} 

				FileManagerServer manager = new FileManagerServer();
				String sharedFolder = fileName.substring(0, index + 1);
				String relativePath = fileName.substring(index + 1);

				// Only the relative part of fn is vetted here. The file actually written is named
				// inside the upload body and is checked separately with isInsideFolder.
				if ( manager.isFileNameKosher(request, relativePath) == false ) {
					notAuthorized();
					return true;
				}
				
				// The folder key is mapped to a directory on disk for this user; if the result is
				// not an existing directory, the upload is refused.
				File absPathToFileOnServer = manager.getAbsolutePathFromMountingPoint(request, sharedFolder);
				if ( !absPathToFileOnServer.isDirectory() ) { // not one of the user's folders
					notAuthorized();
					return true;
				}
				logMessage("File upload - SharedFolder = " + sharedFolder + ", path = " + fileName );

				// Return values map to replies: 0 gives 11 OK, 1 (the old file could not be
				// deleted) gives -4 with the 300 message, and anything else gives -4 with the 400
				// message.
				int errorCode = receiveUploadChunk(absPathToFileOnServer, sharedFolder);
				if ( errorCode==0 ) {
					displayAnswer(11, "OK", "");

				} else if ( errorCode==1 ) {
					displayAnswer(-4, "300-File on the server is locked. Cannot overwrite.", "");
				} else {
					displayAnswer(-4, "400-Unknown communication server error occurred.", "");
				}

			} else if( task!=null && task.equals("15")) {  // Get file info

				if ( validateUser() == false ) {
					notAuthorized();
					return true;
				}

				String shareFolder = request.getParameter("mp");			// sharedFolder
				String path = request.getParameter("fp");
			
				if ( shareFolder == null || shareFolder.length() == 0 || path == null ) {
					displayError("Error", "Incomplete request");
					PolicyAlertManager.getInstance().sendPolicyAlert(request, 2, "User tried to switch to pass invalid parameters. This could be a hacking attempt. ", worker.getLogin());
					return true;
				}

				logMessage("File Info - SharedFolder = " + shareFolder + ", path = " + path);	

				FileManagerServer manager = new FileManagerServer();
				// A file that does not exist still gets a reply, with -1 for both lmd and size and
				// the name taken from the resolved path.
				File absPathToFileOnServer = manager.getFilePath(request, shareFolder, path);

				StringBuffer buffer = new StringBuffer();
				long lastModifiedDate = (absPathToFileOnServer.exists() ? absPathToFileOnServer.lastModified() : -1);
				long size = (absPathToFileOnServer.exists() ? absPathToFileOnServer.length() : -1);
				
				buffer.append("<file ");
				buffer.append("lmd=\"").append(lastModifiedDate).append("\" ");
				buffer.append("size=\"").append(size).append("\" ");
				buffer.append("><![CDATA[").append(absPathToFileOnServer.getName()).append("]]>");
				buffer.append("</file>\r\n");
			
				displayAnswer(15, "OK", buffer.toString());

			// Configuration
			} else if( task!=null && task.equals("16")) {  
				if ( validateUser() == false ) {
					notAuthorized();
					return true;
				}
				logMessage("Fetching configuration");	
				StringBuffer sb = new StringBuffer();

				// pb upload subject
				sb.append("<pbUploadSubject>").append(AppConfig.getInstance().getStringValue("publicLinkUploadSubject", "Link to upload files.")).append("</pbUploadSubject>");
				// Both subjects come from configuration, with built-in defaults, and are inserted
				// without escaping or CDATA.
				sb.append("<pbDownloadSubject>").append(AppConfig.getInstance().getStringValue("publicLinkDownloadSubject", "Link to download files.")).append("</pbDownloadSubject>");

				String userLoginEmail=worker.getLogin(); // login id
				// Public links start from the enablePublicLinks setting, which defaults to true. A
				// user whose record has isPlex set gets the opposite value, so true becomes false
				// for that user. No login, or no matching user, leaves the setting as it is.
				boolean plbEnabled = AppConfig.getInstance().getStringValue("enablePublicLinks", "true").equals("true");
				if ( userLoginEmail != null && userLoginEmail.trim().length() > 0){
					UserHolder holder = UserManager.getInstance().fetchUserByLogin(userLoginEmail);
					if ( holder != null ){
						if ( holder.isPlex() == true ) {
							plbEnabled = !plbEnabled;
						}
					}
				}
				
				sb.append("<pblEnabled>").append(plbEnabled).append("</pblEnabled>");
				sb.append("<enableNotes>").append(AppConfig.getInstance().getStringValue("enableNotes", "true")).append("</enableNotes>");

				// Add usage tips
				String usageTipToDisplay = (new UsageTipDisplayer()).getUsageTip(request, response);
				// A usage tip is included only when it is non-blank, and it is wrapped in CDATA.
				if ( usageTipToDisplay != null && usageTipToDisplay.trim().length() > 0) {
					sb.append("<usageTips><![CDATA[").append(usageTipToDisplay).append("]]></usageTips>");
				}
				displayAnswer(16, "OK", sb.toString());

			// Fetch file comment
			} else if( task!=null && task.equals("17")) {  
				if ( validateUser() == false ) {
					notAuthorized();
					return true;
				}

				String shareFolder = request.getParameter("mp");			// sharedFolder
				String path = request.getParameter("fp");
				logMessage("Fetching file note - SharedFolder = " + shareFolder + ", path = " + path);

				boolean htmlAllowed = false;
				// Only formatted=true passes true as htmlAllowed to fetchFileNote; any other value
				// or a missing one passes false.
				if ( request.getParameter("formatted") != null && request.getParameter("formatted").equals("true") ) {
					htmlAllowed = true;
				}
				
				
				if ( shareFolder == null || shareFolder.length() == 0 || path == null ) {
					displayError("Error", "Incomplete request");
					PolicyAlertManager.getInstance().sendPolicyAlert(request, 2, "User tried to switch to pass invalid parameters. This could be a hacking attempt. ", worker.getLogin());
					return true;
				}

				FileManagerServer manager = new FileManagerServer();
				StringBuffer buffer = new StringBuffer();
				
				FileNoteHolder holder = manager.fetchFileNote(request, shareFolder, path, "", htmlAllowed);
				// When no note exists, the reply carries status NF with an empty payload rather
				// than an error.
				if ( holder == null ) {
					displayAnswer(17, "NF", buffer.toString());
				} else {
					buffer.append("<author><![CDATA[").append(holder.getAuthor()).append("]]></author>");
					buffer.append("<comment><![CDATA[").append(holder.getNote()).append("]]></comment>");
					// The dates are appended exactly as the holder returns them, without
					// formatting.
					buffer.append("<creationDate>").append(holder.getCreatedOn()).append("</creationDate>");
					buffer.append("<lastModified>").append(holder.getLastModifiedOn()).append("</lastModified>");
					displayAnswer(17, "OK", buffer.toString());
				}

			// Save file comment
			} else if( task!=null && task.equals("18")) {  
				if ( validateUser() == false ) {
					notAuthorized();
					return true;
				}

				String shareFolder = request.getParameter("mp");			// sharedFolder
				String path = request.getParameter("fp");
				String note = request.getParameter("nt");
				
				logMessage("Saving file note - SharedFolder = " + shareFolder + ", path = " + path);	

				if ( shareFolder == null || shareFolder.length() == 0 || path == null ) {
					displayError("Error", "Incomplete request");
					PolicyAlertManager.getInstance().sendPolicyAlert(request, 2, "User tried to switch to pass invalid parameters. This could be a hacking attempt. ", worker.getLogin());
					return true;
				}

				FileManagerServer mgr = new FileManagerServer();
				// A null result means the note was saved; any returned text is logged and sent
				// back as the error message.
				String error = mgr.setFileNote(request, shareFolder, path, "", note);
				
				if ( error == null ) {
					displayAnswer(18, "OK", "");	
				} else {
					LoggingFW.log(40000, this, "Unable to save file comment for " + path + " - " + error);	
					displayAnswer(18, "ERROR", "<errorMessage>" + error + "</errorMessage>");	
				}
			
			} else if( task!=null && task.equals("19")) {  
				// Task 19 brackets a batch of uploads or downloads and does not call validateUser.
				// The dir, start, eo and time parameters must all be present, since equals and
				// parseLong are applied to them directly.
				String shareFolder = request.getParameter("mp");			// sharedFolder
				String path = request.getParameter("fp");
				String fileList = request.getParameter("fl");
				boolean isUpload = request.getParameter("dir").equals("u");
				boolean isStart = request.getParameter("start").equals("y");
				boolean errorsOccurred = request.getParameter("eo").equals("y");
				long startTime = Long.parseLong(request.getParameter("time"));

				if ( isStart == true ) {
					logMessage("Starting batch = " + shareFolder + ", path = " + path + ", files = " + fileList + ", Upload = " + isUpload + ", error = " + errorsOccurred);	
				} else {
					logMessage("Ending batch = " + shareFolder + ", path = " + path + ", files = " + fileList + ", Upload = " + isUpload + ", error = " + errorsOccurred);
				}
				
				// The trailing $ is removed, so docs$ reaches the notifiers as docs.
				if ( shareFolder != null && shareFolder.endsWith("$") ) { // Remove trailing dollar
					shareFolder = shareFolder.substring(0, shareFolder.length() - 1);
				}
				
				if ( isStart == false  ) {
					// Indicate that the batch transfer has been completed
					request.getSession().removeAttribute("BatchUploadDownloadInProgress");
					// The running total summed by receiveUploadChunk is formatted and handed to
					// the notifiers as a request attribute. A batch of a 1,024-byte and a
					// 2,048-byte file gives formatSize(3072).
					Long totalSize = (Long) request.getSession().getAttribute("TotalBatchTransferSize");
					if (totalSize != null) {
						// attach the file size to the request
						String str = CommonUtils.formatSize(totalSize.longValue());
						request.setAttribute("TotalBatchTransferSize", str);
					}
					
					if ( isUpload ) {
						UploadFile file = new UploadFile();
						file.inheritFrom(this);
						// The path and file list travel as request attributes, because notifyUsers
						// is given no single file here.
						request.setAttribute("MultipleDownloadsPath", path);
						request.setAttribute("MultipleDownloads", fileList);
						file.notifyUsers(shareFolder, null, !errorsOccurred, startTime, null);	
						
					} else {
						DownloadFile file = new DownloadFile();
						file.inheritFrom(this);
						file.notifyUsersForBatchDownload(shareFolder, path, fileList, !errorsOccurred, isUpload, startTime);	

					}
					// The total is removed only after the notifiers have read its formatted value.
					request.getSession().removeAttribute("TotalBatchTransferSize");

				} else {
					// Mark the start of a batch transfer and reset the transferred size
					request.getSession().setAttribute("BatchUploadDownloadInProgress", "true");
					request.getSession().setAttribute("TotalBatchTransferSize", new Long(0));
				}
				
				displayAnswer(19, "OK", "");	
				
			} else {
				// A missing or unknown "s" value falls through to the status reply.
				displayStatus();
			}

		}
		return true;		
	}

	/**
	 * Checks whether the current user may write to the shared folder named in the "fn" parameter.
	 * @return true if the file path is allowed.
	 */
	protected boolean isAllowed() {
		
		// Authenticates directly through SessionManager, so the "u" login fallback of validateUser
		// is not applied here.
		boolean allowed = SessionManager.getInstance().authenticate(request, worker);
		if ( allowed == false ) {
			return false;
		}
		
		String filePathPlusFileName = request.getParameter("fn");
		if (filePathPlusFileName == null || filePathPlusFileName.length()==0 ) {
			return false;
		}
		
		int index = 0;
		if ( (index = filePathPlusFileName.indexOf('$'))  < 0  ) {
			return false;
		}
		// Here the key excludes the $, so docs$reports/a.txt yields docs.
		String sharedFolder = filePathPlusFileName.substring(0, index);

		
		// Now check whether the file path requested is allowed for this user.
		String loginEmail = worker.getLogin();
		
		// Stored in the session before the permission checks, so it is set even when the request
		// is then refused.
		request.getSession().setAttribute("CurrentMountingPoint", sharedFolder);
		
		UserHolder holder = UserManager.getInstance().fetchUserByLogin(loginEmail);

		List folders = holder.getFolderMappings();

		// Every folder mapping with this shared name must allow write; a single read-only mapping
		// is enough to refuse the upload.
		for(int i=0; i<folders.size(); i++) {
			if ( sharedFolder.equals(((UserFolder)folders.get(i)).getSharedFolderNamePk()) && ((UserFolder)folders.get(i)).isAllowWrite() == false ) {
				return false;
			}
		}

		// A matching public folder must allow public writes
		List pubFolders = UserManager.getInstance().getPublicFolders();

		// A public folder with the same shared name must also allow public writes. A name that
		// matches neither list is allowed.
		for(Iterator itr=pubFolders.iterator(); itr.hasNext();) {
			FolderHolder publicHomeFolder = (FolderHolder)itr.next();
			if ( sharedFolder.equals(publicHomeFolder.getSharedName()) && publicHomeFolder.isPublicWrite() == false ) {
				return false;
			}
		}
		
		return true;
	}

	
	/**
	 * Handles tasks 7 (copy, flag true) and 8 (cut, flag false). It checks the user and the
	 * required parameters, splits flist on pipes, and hands the list to FileManager.cutOrCopy; the
	 * flag also picks reply code 7 or 8.
	 */
	private void cutOrCopyFiles(boolean bCopyElseCut) {

		if ( validateUser() == false ) {
			notAuthorized();
			return;
		}

		String shareFolder = request.getParameter("mp");
		String path = request.getParameter("fp");
		String filesSeparatedByPipe = request.getParameter("flist");

		if ( bCopyElseCut == true) {
			logMessage("Remote Copy - SharedFolder = " + shareFolder + ", path = " + path + ", files = " + filesSeparatedByPipe);
		} else {
			logMessage("Remote Cut - SharedFolder = " + shareFolder + ", path = " + path + ", files = " + filesSeparatedByPipe);
		}

		if ( shareFolder == null || shareFolder.length() == 0 || path == null ) {
			displayError("Error", "Incomplete request");
			PolicyAlertManager.getInstance().sendPolicyAlert(request, 2, "User tried to switch to pass invalid parameters. This could be a hacking attempt. ", worker.getLogin());
			return;
		}

		String[] initialFileList = (new TokenList(filesSeparatedByPipe, "|")).toStringArray();

		try {
			String errorMessage = FileManager.getInstance().cutOrCopy(bCopyElseCut, request, shareFolder, path, initialFileList);
			// A null message means success; any text is returned inside errorMessage with status
			// ERROR.
			if (errorMessage == null) {
				displayAnswer(bCopyElseCut ? 7 : 8, "OK", "");				
			} else {
				displayAnswer(bCopyElseCut ? 7 : 8, "ERROR", "<errorMessage>" + errorMessage + "</errorMessage>");
			}
		} catch (AFEException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}
		return;
	}
	

	/**
	 * Paste files
	 */
	private void pasteFiles() {

		if ( validateUser() == false ) {
			notAuthorized();
			return;
		}

		String shareFolder = request.getParameter("mp");
		String path = request.getParameter("fp");
		
		boolean isOverwrite = false;
		String override = request.getParameter("override");
		if ( override != null && override.equals("true")) {
			isOverwrite = true;
		}
		
		logMessage("Remote Paste - SharedFolder = " + shareFolder + ", path = " + path );

		if ( shareFolder == null || shareFolder.length() == 0 || path == null ) {
			displayError("Error", "Incomplete request");
			PolicyAlertManager.getInstance().sendPolicyAlert(request, 2, "User tried to switch to pass invalid parameters. This could be a hacking attempt. ", worker.getLogin());
			return;
		}

		try {
			PasteOptions pasteOptions = FileManager.getInstance().paste(request, shareFolder, path, null);			// Do a test run to find out which files will be overwritten
			// With override=true, every file's action is set to 2 and paste is called again with
			// those options, so the second result decides the reply. Without it, the test-run
			// result is answered directly.
			if ( isOverwrite == true ) { //user told us to overwrite. we set all files to overwrite
				for(int i=0; i<pasteOptions.getFiles().length; i++) {
					pasteOptions.getFiles()[i].setAction(2);
				}
				pasteOptions = FileManager.getInstance().paste(request, shareFolder, path , pasteOptions);
			}
			
			// File state 2 means the outcome is open: each file is listed with its current action
			// and the status is ASK. State 1 is success, and anything else returns the server's
			// message under code -4.
			if (pasteOptions.getFileState() == 2) {
				PasteOptionsForOneFile[] files = pasteOptions.getFiles();

				StringBuffer buffer = new StringBuffer();
				for (int i=0; i<files.length; i++) {
					buffer.append("<aFile status=\"").append(files[i].getAction()).append("\">");
					// File names are appended without escaping or CDATA.
					buffer.append(files[i].getFileName()).append("</aFile>").append("\r\n");
				}
				displayAnswer(9, "ASK", "<files>" + buffer.toString() + "</files>"); 
				
			} else if ( pasteOptions.getFileState() == 1 ) {
				displayAnswer(9, "OK", "");	

			} else {
				displayAnswer(-4, "ERROR", "<errorMessage>" + pasteOptions.getMessageFromServer() + "</errorMessage>");	
			}
		} catch (AFEException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}
	}
	
	/**
	 * Receives one chunk of an uploaded file and appends it to the target file.
	 * @param baseFolder is the folder where the file should be written to
	 * @param applicationDefinedFolderKey is the name of the shared folder
	 * @return <code>ZERO</code> if no error occurred, <code>ONE</code> if file is locked, <code>TWO</code> on a read or write error
	 */
	private int receiveUploadChunk(File baseFolder, String applicationDefinedFolderKey) {
		String stringValue = null;
		boolean overwriteFile = false;
		int chunkNumber = 0;
		File uploadFile = null;

		try {
			int protocol = 1;
			
			stringValue = request.getParameter("fsPosition");
			// An fsPosition value that is true, or a number greater than zero, turns on overwrite
			// mode. A missing value, zero or a negative number leaves it off.
			if ( stringValue != null && (CommonUtils.isTrue(stringValue) || (CommonUtils.isNumeric(stringValue) && Long.parseLong(stringValue) > 0)) ) {
				overwriteFile = true;
			}

			InputStream stream = request.getInputStream();
			
			// The body starts with five ints in order: protocol, chunk number (the first is 1),
			// total chunks, bytes of file data in this chunk, and length of the UTF-8 file name.
			// The name bytes follow, then the data bytes.
			protocol = StreamUtils.readInt(stream);				// Read protocol
			chunkNumber = StreamUtils.readInt(stream);					// Read chunk number
			int totalChunks = StreamUtils.readInt(stream);
			int bytesInChunk = StreamUtils.readInt(stream);

			// Read & Write File name
			int totalBytes = StreamUtils.readInt(stream);
			// The name is read byte by byte into an array of the declared length. An early end of
			// stream raises VelroniaException, which this method turns into return code 2.
			byte[] mybyte = new byte[totalBytes];
			int bytesRead = -1;
			for (int i=0; i<totalBytes; i++) { 
				bytesRead = stream.read();
				if ( bytesRead == -1 ) {
					throw new VelroniaException("Unexpected EOF occurred. Total expected bytes: " + totalBytes + ", actual bytes: " + (i+1));
				}
				mybyte[i] = (byte) bytesRead;
			}
			
			String fileName = new String(mybyte, "UTF-8");
			
			File fullDirName = new File(baseFolder, fileName);
			// The decoded name may contain subfolders, but once resolved it must stay under
			// baseFolder; otherwise the chunk is refused with code 2.
			if ( isInsideFolder(baseFolder, fullDirName) == false ) {
				throw new VelroniaException("File name is not valid: " + fileName);
			}
		
			// Overwrite mode, or the overwriteExistingFileWhenUploading setting, writes to the
			// given name directly. Otherwise chunk 1 picks a renamed target when the name is taken
			// and keeps it in the session, and later chunks reuse that target. A chunk with no
			// kept target writes to the given name.
			if ( (overwriteFile == true) || (AppConfig.getInstance().getBooleanValue("overwriteExistingFileWhenUploading")) ) {
				uploadFile = fullDirName;
			} else {
				if ( chunkNumber == 1 ) {
					request.getSession().removeAttribute("ModifiedFileNameDuringUpload");
					File existingFile = new File(baseFolder, fileName);
					if ( existingFile.exists() ) {
						File modifiedFileName = new File(baseFolder, UploadFile.getRenamedFileSuffix(fileName));
						if ( isInsideFolder(baseFolder, modifiedFileName) == false ) {
							throw new VelroniaException("File name is not valid: " + fileName);
						}
						request.getSession().setAttribute("ModifiedFileNameDuringUpload", modifiedFileName);
						uploadFile = modifiedFileName;
					} else {
						uploadFile = fullDirName;
					}
				} else if (chunkNumber > 1 && request.getSession().getAttribute("ModifiedFileNameDuringUpload") != null) {
					uploadFile = (File) request.getSession().getAttribute("ModifiedFileNameDuringUpload");
				} else {
					uploadFile = fullDirName;
				}
			}
			
			// Missing parent folders of a nested name are created before the file is opened.
			if ( uploadFile.getParentFile().exists() == false ) { 
				uploadFile.getParentFile().mkdirs();
			}
			
			if ( LoggingFW.isDebugEnabled(this) ) LoggingFW.log(10000, this, "Protocol: " + protocol + ", chunkNumber: " + chunkNumber + ", totalChunks: " + totalChunks);
			
			// Chunk 1 without fsPosition starts from an empty file by deleting any existing
			// target, including when only the config setting enables overwrite. With fsPosition
			// set nothing is deleted, so the data is appended to the existing content.
			if (chunkNumber == 1 && uploadFile.exists() && overwriteFile == false ) {
				if ( uploadFile.delete() == false ) {
					LoggingFW.log(40000, this, "Unable to delete " + uploadFile + ". Cannot upload a copy from client");
					// The handler reports code 1 to the client as a locked file.
					return 1;
				}
			}
			// The file is opened in append mode, so each chunk extends it. Chunks must therefore
			// arrive in order and exactly once, or the file ends up out of order or duplicated.
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(uploadFile, true));
			for (int i=0; i<bytesInChunk; i++) {
				if ( (bytesRead = stream.read()) == -1 ) {
					bos.close();
					// Bytes of the partial chunk written so far are flushed by close and stay in
					// the file.
					throw new VelroniaException("Unexpected EOF occurred. Total expected bytes: " + bytesInChunk + ", actual bytes: " + i);
				}
				bos.write(bytesRead);
			}
			bos.close();

			// notify the users that the file has been uploaded once the last chunk arrives
			if ( totalChunks == chunkNumber ) {
				// Outside a batch (no task 19 start) users are notified per file; inside one,
				// notification waits for the batch end.
				if (request.getSession().getAttribute("BatchUploadDownloadInProgress") == null) {
					UploadFile file = new UploadFile();
					file.inheritFrom(this);
					file.notifyUsers(applicationDefinedFolderKey, uploadFile, true, 0L, null);	
				}
				Long totalSize = (Long) request.getSession().getAttribute("TotalBatchTransferSize");
				// Adds the finished file's full size to the batch total, so 0 plus a 2,048-byte
				// file gives 2,048.
				if (totalSize != null) {
					request.getSession().setAttribute("TotalBatchTransferSize", new Long(totalSize.longValue() + uploadFile.length()));
				}
		
				request.getSession().removeAttribute("SVN_MODIFIED_FILENAME_DURING_UPLOAD");
				
				// Each completed upload is recorded with DownloadTracker, using --UnknownUser--
				// when there is no login.
				DownloadTracker.getInstance().track(request, uploadFile, 2, (worker.getLogin()==null?"--UnknownUser--":worker.getLogin()), 1, this, null);
			}
			
			LoggingFW.log(10000, this, "Saved " + bytesInChunk + " to " + uploadFile.getName());
			return 0;

		} catch (IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage());

		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		// Read and validation failures are logged and reported as code 2. The session and any
		// partly written file are left as they are.
		return 2;
	}
	
	/**
	 * Returns whether the given file lies within the given base folder.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		// The separator is appended so a sibling folder sharing the prefix fails. Base /data/share
		// accepts /data/share/a.txt but not /data/shareX/a.txt, and it rejects the base folder
		// itself. Canonical paths also resolve .. segments before the comparison.
		if ( basePath.endsWith(File.separator) == false ) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Returns whether the use is authorized to access this service
	 * @return whether the user successfully completed the security check
	 */
	public boolean validateUser() {
		boolean validUser = SessionManager.getInstance().authenticate(request, worker);

		// When authentication succeeds but the worker has no login yet, the "u" parameter becomes
		// the login and its level is looked up from SecurityManager. This is the only place lcid
		// grows, so each adopted login starts a new log tag.
		if ( validUser == true && (worker.getLogin() == null || worker.getLogin().length() == 0) ) {
			String userKey = request.getParameter("u");
			worker.setUserLevel(com.velronia.sradef.config.SecurityManager.getInstance().getUserLevel(userKey));
			worker.setLogin(userKey);
			incrementLoginCounter();
		}
		// Failed attempts are logged with tag 0 instead of the current counter.
		if ( validUser == false ) logMessage("Authentication failed", 0);
		return validUser;
	}

	private synchronized void incrementLoginCounter() {
		// Bumps the shared counter that tags the log lines written afterwards.
		lcid++;
	}
	
	private void logMessage(String message) {
		// Tags the line with the current value of the shared counter.
		logMessage(message, lcid);  
	}
	private void logMessage(String message, long mycounter) {
		// Written only when debug logging is on for the WEB_SERVICE_LOG category. The counter is
		// padded with spaces to width 10 in brackets and followed by the client address, then the
		// message.
		if ( LoggingFW.isDebugEnabled("WEB_SERVICE_LOG") ) LoggingFW.log(10000, "WEB_SERVICE_LOG" , "["+CommonUtils.pad(mycounter + "", 10, ' ')+"] - "+ request.getRemoteAddr() + " - " + message);
	}
}
