/*
 * Drives a mobile file browser: it lists readable mounting points, browses folders, shows options
 * for a file, and downloads, zips, unzips, emails or deletes that file. handle chooses the action
 * from the st parameter. Most actions first call buildRequestedPath, which decodes the fn
 * parameter, splits it at '$' into mount and relative path, resolves it to a File and confines it
 * to the mounting point. Results reach the JSP pages as request attributes. Paths in generated
 * links pass through encodePath and come back through decodeParameter, so those two must stay
 * inverse.
 */
package com.velronia.wefmanager.handler.mobile;

import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.server.FileManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailSender;
import com.velronia.commons.util.StringCodec;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.wefmanager.bean.FileFolderHolder4MobileDevices;
import com.velronia.wefmanager.files.ImagePathResolver;
import com.velronia.wefmanager.smtp.AttachmentLinkManager;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MDHandler extends BaseHandler {
	
	/**
	 * Reverses encodePath: StringCodec decodes the characters to bytes, which are read back as
	 * UTF-8, so a link built by encodePath round-trips to the original path.
	 */
	private static String decodeParameter(String requestedFileName) {
		try {
			requestedFileName = new String (StringCodec.decode(requestedFileName.toCharArray()), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Should never happen
		}
		return requestedFileName;
	}

	
	/**
	 * Shows the message on the confirmation page; callers return right after, since the request
	 * has then been dispatched.
	 */
	private void showError(String msg) {
		request.setAttribute("errorMessage", msg);
		dispatchToJsp("ipConfMessage.jsp");
		
	}
	
	/**
	 *  Display the readable mounting points 
	 * @param usr
	 */
	private void showMountingPoints(UserHolder usr) {
		MountingPoint[] mount = null;
		try {
			// On failure the error is logged and mount stays null, so the page shows an empty list
			// instead of failing.
			mount = FileManager.getInstance().getMountingPoints(request);
		} catch (AFEException e) {
			LoggingFW.log(40000, this, "Unable to get mounting points for " + usr.getLogin());
		}

		// Add folders
		List list = new ArrayList();
		if (mount != null) {
			for (int count=0; count<mount.length; count++) {
				// Only mounting points the user may read are listed. Their paths are encoded so
				// they can come back as the fn parameter of a dff request.
				if (mount[count].isReadAllowed()) {
					String path = encodePath(mount[count].getPath());
					FileFolderHolder4MobileDevices ff = new FileFolderHolder4MobileDevices();
					ff.setFile(false);
					ff.setName(mount[count].getFriendlyName());
					ff.setPath(path);
					list.add(ff);					
				}
			}
		}

		request.setAttribute("availableFolders", list);
		dispatchToJsp ("ipFilesFolder.jsp");
		return;
		
	}	
	
	/**
	 * Display contents of a folder 
	 * 
	 * @param path
	 * @param mountingPoint
	 * @param linkPath
	 */
	private void showFolder (File path, String mountingPoint, String linkPath) {
		 
		
		File[] files = path.listFiles();

		// Add folders
		List list = new ArrayList();
		// Subfolders are listed only when the resolver allows them for this mounting point. They
		// are added before files, so folders always come first in the list.
		boolean bAdded = new ImagePathResolver().includeSubFolders(request, mountingPoint);
		if (bAdded) {
			addEntries(linkPath, files, list, false);
		}
		
		// Add files
		addEntries(linkPath, files, list, true);

		// The Back link is derived again from the request's fn parameter, not from the arguments,
		// so after a zip, unzip or delete it still follows the originally requested path.
		setLeftLink(buildRequestedPath());

		request.setAttribute("availableFolders", list);
		dispatchToJsp ("ipFilesFolder.jsp");
		return;
		
	}	
	
	/**
	 * Turns a path into link-safe text by encoding its UTF-8 bytes with StringCodec;
	 * decodeParameter is its inverse.
	 */
	private static String encodePath(String path) {
		try {
			path = new String (StringCodec.encode(path.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e1) {
			// UTF-8 is always supported; keep the path unchanged
		}
		return path;
		
	}
	
	/**
	 * 
	 * @param linkPath
	 * @param files
	 * @param list
	 * @param type - if true, files otherwise folders are added
	 */
	private void addEntries(String linkPath, File[] files, List list, boolean type) {
		for (int n=0; n<files.length; n++) {
			// Entries of the other kind are skipped, so a call with true adds only regular files
			// and a call with false adds everything else.
			if (files[n].isFile() != type) {
				continue;
			}
			FileFolderHolder4MobileDevices ff = new FileFolderHolder4MobileDevices();
			// Each link is the parent link path plus the entry name; for example, linkPath
			// "home$/docs" and file b.txt give home$/docs/b.txt before encoding.
			String path = linkPath + "/" + files[n].getName();
			path = encodePath(path);
			
			ff.setFile(type);
			ff.setName(files[n].getName());
			ff.setPath(path);
			list.add(ff);
		}		
	}
	
	/**
	 * Get the current user from the session
	 * 
	 */
	private UserHolder getCurrentUser() {
		// The login comes from the handler's worker; sendFile treats a null user as an expired
		// session.
		String login = worker.getLogin();
		return UserManager.getInstance().fetchUserByLogin (login);
	}
	
	
	/**
	 * Build RequestedPath object based on the parameters present in request
	 * 
	 * @return
	 */
	private RequestedPath buildRequestedPath() {
		RequestedPath obj = new RequestedPath();

		String usrFolder = request.getParameter("fn");
		usrFolder = decodeParameter(usrFolder);

		ImagePathResolver resolver = new ImagePathResolver();
		
		obj.mountPath = usrFolder;
		if (usrFolder == null) {
			obj.mountPath = "";
		} else {
			// Only a '$' after the first character ends the mounting point. For example,
			// "home$/docs/a.txt" gives mountPath "home$" and relativePath "/docs/a.txt", while a
			// value without '$' is taken whole as the mount path with an empty relative path.
			int numDollars = usrFolder.indexOf('$');
			if (numDollars > 0) {
				obj.mountPath = usrFolder.substring(0, numDollars + 1);
			} else {
				obj.mountPath = usrFolder;				
			}
		}

		// get the part after the mounting point (which includes the $ sign) - this is relative path
		obj.relativePath = usrFolder.substring(obj.mountPath.length());

		File mountingPointFile = resolver.getAbsolutePathFromMountingPoint (request, obj.mountPath);
		
		obj.file =  new File (mountingPointFile, obj.relativePath.toString());
		obj.fullPath = usrFolder;

		// the requested path must stay under the mounting point
		File base = mountingPointFile == null ? new File("").getAbsoluteFile() : mountingPointFile;
		if (!isWithin(base, obj.file)) {
			LoggingFW.log (40000, this, "Requested path is outside the mounting point. " + usrFolder);
			// A path that escapes, for example through ".." segments, is reset to the mounting
			// point itself, so every caller acting on obj.file stays inside it.
			obj.relativePath = "";
			obj.file = new File (mountingPointFile, "");
			obj.fullPath = obj.mountPath;
		}
		
		return obj;
		
	}

	private static boolean isWithin(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// Both paths are canonicalised first, so ".." segments and links are resolved. The
			// separator added to the prefix keeps /data/home2 from counting as inside /data/home.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be canonicalised is treated as outside.
			return false;
		}
	}
	
	/**
	 * Dispatches the request based on the "st" parameter.
	 * 
	 */
	@Override
	public boolean handle() {
		UserHolder usr = getCurrentUser();
		
		String st = request.getParameter("st");
		// Every page gets a Home link back to the mounting point list.
		request.setAttribute("rightLink", "app?operation=mdh");
		request.setAttribute("rightLinkLabel", "Home");
		
		// st selects the action; a missing or unknown value falls through to the mounting point
		// list.
		if (st != null && st.equals("dff")) {
			RequestedPath path = buildRequestedPath();
			
			// Determine if that is a file or folder
			if (path.file.isDirectory()) {
				showFolder (path.file, path.mountPath, path.fullPath);
			} else if (path.file.isFile()) {
				showFile (path.file, path.mountPath);
			} else {
				// A path that is neither a folder nor a file, such as one that does not exist,
				// leads back to the mounting point list.
				LoggingFW.log (40000, this, "Selected file is neither a file or folder. " + path.fullPath);				
				
				// Show the mounting point again
				showMountingPoints(usr);
			}	

		} else if (st != null && st.equals("sve")) {
			showPromptForPublicLink();

		} else if (st != null && st.equals("dnl")) {
			downloadFile();
			
		} else if (st != null && st.equals("czf")) {
			zipFile();
		} else if (st != null && st.equals("ezf")) {
			unzipFile();
		} else if (st != null && st.equals("sfve")) {
			sendFile();
			
		} else if (st != null && st.equals("delf")) {
			removeFile();
			
		} else {
			// Step 1 - Show the mounting points
			showMountingPoints(usr);
		}
		
		return true;
		
	}


	/**
	 * Set the "Back" link pointing to the parent folder
	 */
	private void setLeftLink(RequestedPath path) {
		String leftLink;
		
		// At the top of a mounting point, Back goes to the mounting point list. Deeper down it
		// links to the parent of the full path; for example, "home$/docs/a.txt" links to the
		// encoded "home$/docs".
		if (path.relativePath.trim().length() == 0) {
			leftLink 	= "app?operation=mdh";
		} else {
			File currentFolder = new File (path.fullPath==null ? "" : path.fullPath);
			String parentFolder;
			if (path.fullPath == null) {
				parentFolder = "";
			} else if (!path.fullPath.endsWith("$")) {
				parentFolder = encodePath(currentFolder.getParentFile().getPath());
			} else {
				parentFolder = path.fullPath;
			}
			leftLink 	= "app?operation=mdh&st=dff&fn=" + parentFolder;
		}
		request.setAttribute("leftLink", leftLink);
		request.setAttribute("leftLinkLabel", "Back");
	}
	
	/**
	 * Display the options available for a selected file
	 */
	private void showFile(File file, String mountPath) {
		// Always show parent folder for the file
		
		String fn = request.getParameter("fn");
		request.setAttribute("fn", fn);
		
		request.setAttribute("selectedFile", file);
		request.setAttribute("fileName", file.getName());
		request.setAttribute("fileSize", CommonUtils.formatFileSize(file.length()) + " (" + CommonUtils.formatByteCount(file.length()) + ")");
		request.setAttribute("fileLmd", CommonUtils.formatDateTime(file.lastModified()));

		// Zip files are not offered for zipping again; the check ignores case, so .ZIP also
		// counts.
		if (file.getName().toLowerCase().endsWith (".zip")) {
			request.setAttribute("showZip", "false");			
		} else {
			request.setAttribute("showZip", "true");			
		}
		
		ImagePathResolver bf = new ImagePathResolver();
		// The page receives write permission as the text "true" or "false"; removeFile makes the
		// same check before deleting.
		request.setAttribute("writingAllowed", "" + bf.checkForAccess (request, mountPath, false));		
		
		setLeftLink(buildRequestedPath());
		dispatchToJsp("ipFileOptions.jsp");
		return;
		
	}

	private void showPromptForPublicLink() {
		RequestedPath path = buildRequestedPath();
		setLeftLink(path);
		request.setAttribute("fn", request.getParameter("fn"));
		request.setAttribute("jfn", path.file.getName());
		// The recipient field is filled in from the session when a value is stored there.
		request.setAttribute("recipient", request.getSession().getAttribute("LastMobilePBRecipient"));
		

		String subject, body, attachedInline;
		// This uses the same size limit as sendFile, so the suggested subject and text match how
		// the file will be sent: up to the limit as an attachment, above it as a download link.
		if (path.file.length() <= AttachmentLinkManager.getInstance().getMaxAttachmentSize()) {
			subject = "Attachment: " + path.file.getName();
			body = path.file.getName() + " is attached to this message.";
			attachedInline = "true";
		} else {
			subject = "Link to download " + path.file.getName();
			body = "Click the link below to download " + path.file.getName();
			attachedInline = "false";
		}
		request.setAttribute("subject", subject);
		request.setAttribute("message", body);
		request.setAttribute("attachedInline", attachedInline);
		
		dispatchToJsp("ipPromptForPublicLink.jsp");
		return;
		
	}
	
	private void downloadFile() {
		RequestedPath path = buildRequestedPath();
		
		serveFile (path.file, true);		
		
	}
	
	private void zipFile() {
		RequestedPath path = buildRequestedPath();
		
		String[] fileNames = new String[1];
		// The resolver takes a list of names; here it holds only the selected file.
		fileNames[0] = path.file.getName();
		
		ImagePathResolver bf = new ImagePathResolver();
		try {
			// The zip is written beside the file, in the parent of its relative path, and named
			// after it plus .zip. For example, relativePath "/docs/a.txt" gives folder "/docs" and
			// a.txt.zip. A null return means success.
			String error = bf.zipFiles(request, path.mountPath, path.relativePath==null||new File(path.relativePath).getParentFile()==null ? "" : new File(path.relativePath).getParentFile().getPath(), path.file.getName() + ".zip", fileNames);
			if (error == null) {
				// After success the containing folder is listed again, using the parent of the
				// full path as link base, so the new zip shows up.
				showFolder(path.file==null ? null : path.file.getParentFile(), path.mountPath, path.fullPath==null||new File(path.fullPath).getParentFile()==null ? "" : new File(path.fullPath).getParentFile().getPath());
				return;
			} else {
				showError ("Unable to create zipped file. Error: " + error);
				return;
			}
			
		} catch (AFEException e) {
			LoggingFW.log (40000, this, e.getMessage());
			showError ("Unable to create zipped file: " + e.getMessage());
			return;
		}
		
	}
	
	private void unzipFile() {
		RequestedPath path = buildRequestedPath();
		
	
		ImagePathResolver bf = new ImagePathResolver();
		try {
			String error = bf.unzipFiles(request, path.mountPath,  path.relativePath==null||new File(path.relativePath).getParentFile()==null ? "" : new File(path.relativePath).getParentFile().getPath(), path.file.getName());
			// The resolver reports failure as a string starting with "ERROR: ". Any other return
			// counts as success, and the containing folder is then shown.
			if (error.startsWith("ERROR: ")) {
				showError (error);
				return;
			}
			showFolder(path.file==null ? null : path.file.getParentFile(), path.mountPath,  path.fullPath==null||new File(path.fullPath).getParentFile()==null ? "" : new File(path.fullPath).getParentFile().getPath());
			return;
			
		} catch (AFEException e) {
			LoggingFW.log (40000, this, e.getMessage());
			showError ("Unable to create zipped file: " + e.getMessage());
			return;
		}
		
	}

	private void sendFile() {
		RequestedPath path = buildRequestedPath();

		
		String subject = (String) request.getParameter("subject");
		String recipient = (String) request.getParameter("recipient");
		String messageBody = (String) request.getParameter("message");
		
		// Recipient and message must not be blank, but the subject may be empty. On failure the
		// prompt is shown again for the same file.
		if (recipient == null || recipient.trim().length() == 0 || messageBody == null || messageBody.trim().length() == 0) {
			request.setAttribute("errorMessage", "Recipient and body cannot be left blank");
			request.setAttribute("fn", request.getParameter("fn"));
			request.setAttribute("jfn", path.file.getName());
			dispatchToJsp("ipPromptForPublicLink.jsp");
			return;
		}
		
		
		UserHolder currentUser = getCurrentUser();
		if (currentUser == null) {
			request.setAttribute("errorMessage", "Not valid user. You session appears to be expired.");
			request.setAttribute("fn", request.getParameter("fn"));
			request.setAttribute("jfn", path.file.getName());
			dispatchToJsp("ipPromptForPublicLink.jsp");
			return;
			
		} else {
			// The mail goes out in the current user's name and from that user's address.
			MailSender ms = super.getMailer(currentUser.getFullName());
			ms.setFromAddress(currentUser.getEmail());
			String remoteIPAddress = request.getRemoteAddr();
			
			List <File> attachmentList = new ArrayList<File>(5);
			attachmentList.add(path.file);

			// Check if link feature has to be used to send email
			File htmlTemp = null;
			// Files over the attachment limit are not attached. Instead, a temporary HTML file
			// holding the download link content takes the place of the attachment.
			if (path.file.length() > AttachmentLinkManager.getInstance().getMaxAttachmentSize()) {
				String content = AttachmentLinkManager.getInstance().createDownloadLinkContent(attachmentList, remoteIPAddress, path.mountPath, currentUser.getLogin());

				try {
					htmlTemp = File.createTempFile("SynAtt", ".htm");
				} catch (IOException e1) {
					LoggingFW.log(40000, this, "Unable to create temp file for email attachment. " + e1.getMessage());
					showError ("Unable to create temp file. Could not send email.");
					return;
				}
				CommonUtils.writeToFile(htmlTemp, content);
				attachmentList.clear();
				attachmentList.add(htmlTemp);
			}
			
			try {
				ms.sendMessage(recipient, "", "", subject, "<html><body>" + messageBody + "</body></html>", true, attachmentList);

			} catch (VelroniaException e) {
				LoggingFW.log (40000, this, "Unable to send email for public link. " + e.getMessage());
				// The temporary file is removed on both the failure and the success path, so none
				// is left behind after sending.
				if (htmlTemp != null) {
					htmlTemp.delete();
				}
				showError ("Unable to send email: " + e.getMessage());
				return;
			}
			
			// Delete the temp file
			if (htmlTemp != null) {
				htmlTemp.delete();
			}

			String msg = "<h2>Success</h2>" +
						"Email has been sent successfully containing your selected file.";

			request.setAttribute("infoMessage", msg);
			dispatchToJsp("ipConfMessage.jsp");
			
		}
		
	}
	
	private void removeFile() {
		RequestedPath path = buildRequestedPath();

		// Deletion needs the same write check that the file options page shows.
		if (!new ImagePathResolver().checkForAccess (request, path.mountPath, false)) {
			showError ("You do not have write access to delete this file.");
			return;
		}
		path.file.delete();
		// The containing folder is then listed again, reflecting the deletion.
		showFolder(path.file==null ? null : path.file.getParentFile(), path.mountPath, path.fullPath==null||new File(path.fullPath).getParentFile()==null ? "" : new File(path.fullPath).getParentFile().getPath());
	}
	
	
}
