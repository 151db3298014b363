/*
 * Serves a mobile file-browsing interface. Each request names an operation in the st parameter and
 * a target in fn, which is Base64 text made of a mount-point part ending at its first '$' followed
 * by a path. handle() dispatches on st. Nearly every branch first turns fn into a RequestPath,
 * which resolves the file under the mounting point's root and rejects anything outside it. The
 * branch then browses, deletes, zips, unzips, downloads, mails or uploads, sets request attributes
 * and forwards to a JSP. Listing links carry full raw paths re-encoded to Base64, so each click
 * supplies the next request's fn.
 */
package com.velronia.wefmanager.handler.mobile;

import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.server.FileManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.utils.Base64Codec;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.wefmanager.bean.FileFolderHolder4MobileDevices;
import com.velronia.wefmanager.filechange.EmbeddedSmtpServer;
import com.velronia.wefmanager.fileops.FileManagerServer;
import com.velronia.wefmanager.handler.UploadFile;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class MDHandler extends BaseHandler {
	
	public MDHandler() {
		super();
	}

	/**
	 * Reverses encodePath by reading the decoded bytes as UTF-8; the catch returns the input
	 * undecoded.
	 */
	static private String decodeParam( String s ) {
		String x;
		try {
			// Links carry the Base64 text unencoded, so its '+' arrives as a space
			x = (new String(Base64Codec.decode( s.replace(' ', '+').toCharArray() ),"UTF-8"));
		}catch(UnsupportedEncodingException e ) {
			x = s;
		}
		return x;
	}
	
	/**
	 * Deletes the fn target after the same access check that gates the upload link in showEntry.
	 * It then shows the containing folder, or the mounting-point list when parentOf returns null.
	 */
	private void deleteSelected( UserHolder u ) {
		RequestPath rp = buildRequestPath();
		if ( !(new FileManagerServer()).checkForAccess(request, rp.mountPoint, false ) ) {
			showError("You do not have write access to delete this file.");
			return;
		}
		rp.file.delete();
		
		rp = parentOf( rp );
		if ( rp == null ) {
			showMountingPoints( u );
		} else {
			showEntry( u, rp );
		}
	}

	private void showSelected( UserHolder u ) {
		RequestPath rp = buildRequestPath();
		showEntry( u, rp );
	}

	/**
	 * Renders rp as a folder listing, or as the option page for a regular file. Anything else,
	 * e.g. a path that does not exist, is logged and replaced by the mounting-point list.
	 */
	private void showEntry( UserHolder u, RequestPath rp ) {
		
		if ( rp.file.isDirectory() ) {
			
			boolean b = (new FileManagerServer()).checkForAccess(request, rp.mountPoint, false );
			if ( b ) {
				// With access granted, the listing gets an upload link whose fn is this folder's
				// raw path re-encoded.
				request.setAttribute("hidePageTitle", "true");
				request.setAttribute("uploadUrl", "app?operation=mdh&st=upf&fn=" + encodePath( rp.rawPath ));
			} 

			File selectedFile = rp.file;
			String mountPoint = rp.mountPoint;
			
			File files[] = selectedFile.listFiles();
			ArrayList<FileFolderHolder4MobileDevices> entries = new ArrayList<FileFolderHolder4MobileDevices>();
			
			// Subfolders are listed only when the mounting point allows them, and they come before
			// files because they are added first.
			b = (new FileManagerServer()).includeSubFolders(request, mountPoint );
			String relativePath = rp.rawPath;
			if ( b ) {
				addEntries( relativePath, files, entries, false ); // false => folders
			}
			addEntries( relativePath, files, entries, true ); // true => files

			// The back link is built from the request's own fn parameter rather than from rp.
			setBackLink( buildRequestPath() );
			
			request.setAttribute("availableFolders", entries );
			dispatchToJsp("ipFilesFolder.jsp");
	
		} else if ( rp.file.isFile() ) {
			File f = rp.file;
			String mountPoint = rp.mountPoint;
			showFileOptions( f, mountPoint );
		} else {
			/*
			 *  This branch occurs when the selected entry is neither a file or a folder.
			 */
			LoggingFW.log(40000, this, "Selected file is neither a file or folder. " + rp.rawPath );
			showMountingPoints( u );
		}
		
	}

	/**
	 * Every error in this handler is shown through the ipConfMessage.jsp page with this message.
	 */
	private void showError( String errorMessage ) {

		request.setAttribute("errorMessage", errorMessage );
		dispatchToJsp("ipConfMessage.jsp");

	}

	/**
	* This method displays the folders the user has reading rights to. Users
	* are prompted to click on a folder (or link) to browse the contents of 
	* that folder. The mounting point(s) are returned from {@link FileManager}.
	*/
	private void showMountingPoints( UserHolder u ) {
		
		// A failure to fetch mounting points is logged and leaves the array null, so an empty
		// listing is shown rather than an error.
		MountingPoint mountingPoints[] = null;
		try {

			mountingPoints = FileManager.getInstance().getMountingPoints(request);
			
		}catch( AFEException afe ) {
			LoggingFW.log( 40000, this, "Unable to get mounting points for " + u.getLogin());
		}
		
		
		ArrayList<FileFolderHolder4MobileDevices> entries = new ArrayList<FileFolderHolder4MobileDevices>();
		if ( mountingPoints != null ) {
		
			for ( int i=0; i<mountingPoints.length; i++ ) {
		
				// Only readable mounting points are listed, and each link's fn is the mounting
				// point's path encoded.
				if ( mountingPoints[i].isReadAllowed() ) {
					String hashedPath = encodePath( mountingPoints[i].getPath() );
		
					FileFolderHolder4MobileDevices ff = new FileFolderHolder4MobileDevices();
					ff.setFile(false);
					ff.setName(mountingPoints[i].getFriendlyName());
					
					ff.setPath(hashedPath);
					
					entries.add( ff );
				}
			}
		}
		request.setAttribute("availableFolders", entries );
		dispatchToJsp("ipFilesFolder.jsp");
		
	}

	/**
	 * Encodes as Base64 of the UTF-8 bytes, which decodeParam undoes, and falls back to the plain
	 * path if UTF-8 were unsupported.
	 */
	private static String encodePath( String path ) {
		String x;
		try {
			x = new String( Base64Codec.encode(path.getBytes("UTF-8") ) );
		} catch (UnsupportedEncodingException e) {
			x = path;
		}
		return x;
	}

	/**
	 * Unzip the file and redirect the user to the containing folder.
	 */
	private void extractZip( UserHolder u ) {

		RequestPath rp = buildRequestPath();
		FileManagerServer fms = new FileManagerServer();
		
		try {

			String zipFileName = rp.file.getName();
			// The zip is extracted into the folder holding it, the parent of relativePath:
			// "/a/b.zip" gives "/a", and a relativePath with no parent gives "".
			String error = fms.unzipFiles( request, rp.mountPoint, rp.relativePath==null || new File(rp.relativePath).getParentFile() == null ? "" : new File(rp.relativePath).getParentFile().getPath(), zipFileName );
			
			// unzipFiles reports failure through a returned message prefixed "ERROR: " rather than
			// an exception. On success the parent folder is shown.
			if ( error.startsWith("ERROR: ") ) {
				showError( error );
				return;
			}
			
			rp = parentOf( rp );
			if ( rp == null ) {
				showMountingPoints( u );
			} else {
				showEntry( u, rp );
			}

		}catch( AFEException afe ) {
			LoggingFW.log( 40000, this, afe.getMessage() );
			showError("Unable to create zipped file: " + afe.getMessage() );
		}

	}
	
	/**
	 * Appends holders only for entries whose isFile() equals isFile, so callers invoke it once per
	 * kind. relativePath is the folder's raw path, so with "Docs$/a" and a file b.txt the stored
	 * path is the encoding of "Docs$/a/b.txt".
	 */
	private void addEntries( String relativePath, File[] files, List<FileFolderHolder4MobileDevices> output, boolean isFile ) {

	
		for ( int i=0; i<files.length; i++ ) {
			if ( files[i].isFile() == isFile ) {
				FileFolderHolder4MobileDevices ff = new FileFolderHolder4MobileDevices();
				String hashedPath = encodePath( relativePath + "/" + files[i].getName() );

				ff.setFile(isFile);
				ff.setName(files[i].getName());
				
				ff.setPath(hashedPath);
				
				output.add( ff );
			}
		}
	}

	
	/**
	 * Display the options -- download, email a public link, zip, etc. -- for a given
	 * file.
	 */
	private void showFileOptions( File f, String mountPoint ) {
		
		// fn is passed through still encoded so the option links can reuse it as is.
		request.setAttribute("fn", request.getParameter("fn"));
		request.setAttribute("selectedFile", f );
		request.setAttribute("fileName", f.getName() );
		// The size is shown both in human-readable form and as the exact formatted byte count.
		request.setAttribute("fileSize", CommonUtils.toReadableSize(f.length()) + " (" + CommonUtils.formatNumber(f.length()) + ")" );
		request.setAttribute("fileLmd", CommonUtils.formatDate(f.lastModified() ) );
				
		// showZip is "false" for names ending in .zip in any letter case, e.g. "A.ZIP".
		if ( f.getName().toLowerCase().endsWith(".zip") ) {
			request.setAttribute(  "showZip", "false" );
		} else {
			request.setAttribute(  "showZip", "true" );
		}
		
		FileManagerServer fms = new FileManagerServer();
		// writingAllowed uses the same access check as delete and the upload link.
		boolean b = fms.checkForAccess( request, mountPoint, false );
		request.setAttribute("writingAllowed", "" + b );

		setBackLink( buildRequestPath() );
		dispatchToJsp("ipFileOptions.jsp");
		
	}
	
	/**
	 * Looks up the logged-in user by the worker's login name; the result may be null, which the
	 * sfve branch checks.
	 */
	private UserHolder getCurrentUser() {

		String s = worker.getLoginName();
	    UserHolder u = UserManager.getInstance().fetchUserByLogin( s );
	    return u;
	    
	}
	
	/**
	 * Returns the request path with details like mounting point and relative path.
	 */
	private RequestPath buildRequestPath() {

		RequestPath rp = new RequestPath( this );
		
		// fn arrives as Base64 and is decoded before splitting.
		String fn = decodeParam( request.getParameter("fn") );
		FileManagerServer fms = new FileManagerServer();

		// -- Extract mounting point, relative path and absolute path of the file/folder being requested
		int mpLength = 1;
		// Splits at the first '$': "Docs$/a/b.txt" gives mountPoint "Docs$" and relativePath
		// "/a/b.txt". With no '$' past index 0, the whole fn is the mount point and relativePath
		// is empty.
		rp.mountPoint = fn == null ? "" : (( mpLength = fn.indexOf('$')) > 0 ? fn.substring(0, mpLength+1) : fn );
		rp.relativePath = fn.substring( rp.mountPoint.length() );

		File root = fms.getAbsolutePathFromMountingPoint( request, rp.mountPoint );
		rp.file = new File( root, rp.relativePath.toString() );
		// The resolved file must stay inside the root after normalization. For example,
		// "Docs$/../x" lands above the root and raises SecurityException, which propagates out of
		// handle() before any file operation.
		if ( root == null || !isWithin( root, rp.file ) ) {
			LoggingFW.log(40000, this, "Requested path is outside of its mounting point. " + fn );
			throw new SecurityException( "Requested path is outside of its mounting point." );
		}
		rp.rawPath = fn;

		return rp;
	}

	/**
	 * Both paths are made absolute and normalized so ".." segments are resolved before comparing.
	 * Path.startsWith compares whole name elements, so "/data/docs2" is not within "/data/docs".
	 */
	private static boolean isWithin( File base, File f ) {
		Path b = base.toPath().toAbsolutePath().normalize();
		Path p = f.toPath().toAbsolutePath().normalize();
		return p.startsWith( b );
	}
	
	/**
	 * Returns the parent folder of the current path
	 */
	static private RequestPath parentOf( RequestPath child ) {
		
		// Builds the containing folder by taking the parents of relativePath, file and rawPath in
		// step. For example, "Docs$/a/b.txt" becomes rawPath "Docs$/a" and relativePath "/a". A
		// null result stands for a mounting point's root, and callers then show the mounting-point
		// list.
		RequestPath parent = new RequestPath( child.handler );
		
		if ( child.relativePath == "" ) {
			// If the request path is already root, return null
			return null;
		}

		parent.mountPoint = child.mountPoint;
		
		File f = new File(child.relativePath);
		if ( f.getParent() == null ) {
			parent.relativePath = "";
		} else {
			parent.relativePath = f.getParent();
		}
		
		parent.file = child.file.getParentFile();
		parent.rawPath = child.rawPath == null ? "" : (f = new File(child.rawPath)).getParentFile() == null ? "" : f.getParentFile().getPath();

		return parent;
		
	}
	
	/**
	 * Dispatches on st, and an absent or unknown value shows the mounting-point list. Always
	 * returns true, including on early error returns.
	 */
	@Override
	public boolean handle() {
		
		UserHolder u = getCurrentUser();

		String s = request.getParameter("st");

		// Every page gets a Home link back to the mounting-point list.
		request.setAttribute("rightLink", "app?operation=mdh");
		request.setAttribute("rightLinkLabel", "Home");
		
		if ( s != null && s.equals("dff") ) {
			
			showSelected( u );
			
		} else if ( s != null && s.equals("sve") ) { // Send via email
			
			RequestPath rp = buildRequestPath();
			setBackLink( rp );
			request.setAttribute("fn", request.getParameter("fn"));
			request.setAttribute("jfn", rp.file.getName() );
			// The recipient field is prefilled from the session attribute LastMobilePBRecipient.
			request.setAttribute("recipient", request.getSession().getAttribute("LastMobilePBRecipient"));
			String subject;
			String message;

			// Files up to the SMTP server's minimum email size are offered as attachments and
			// larger ones as a download link. sfve applies the same threshold when sending.
			if ( rp.file.length() <= EmbeddedSmtpServer.getInstance().getMinEmailSize() ) {
				subject = "Attachment: " + rp.file.getName();
				message = rp.file.getName() + " is attached to this message.";
				request.setAttribute("attachedInline", "true");
			} else {
				subject = "Link to download " + rp.file.getName();
				message = "Click the link below to download " + rp.file.getName();
				request.setAttribute("attachedInline", "false");
			}
			
			request.setAttribute("subject", subject );
			request.setAttribute("message", message );
			dispatchToJsp("ipPromptForPublicLink.jsp");
			
		} else if ( s != null && s.equals("dnl") ) {
			
			File file = buildRequestPath().file;
			serveFile( file, true );
			
		} else if ( s != null && s.equals("czf") ) {

			RequestPath rp = buildRequestPath();
			FileManagerServer fms = new FileManagerServer();
			String errorMessage = null;
			String zipFileName = rp.file.getName();

			// Only the selected entry is zipped, into its parent folder as its name plus ".zip",
			// e.g. "b.txt" gives "b.txt.zip". A null result from zipFiles means success.
			String[] files = { rp.file.getName() };
			
			try {

				errorMessage = fms.zipFiles(request, rp.mountPoint, rp.relativePath==null || new File(rp.relativePath).getParentFile() == null ? "" : new File(rp.relativePath).getParentFile().getPath(),  zipFileName + ".zip", files );
				
				if ( errorMessage != null ) {
					showError( "Unable to create zipped file. Error: " + errorMessage );
					return true;
				}
				
				rp = parentOf( rp );
				if ( rp == null ) {
					showMountingPoints( u );
				} else {
					showEntry( u, rp );
				}
			}catch( AFEException afe ) {
				LoggingFW.log( 40000, this, afe.getMessage() );
				showError("Unable to create zipped file: " + afe.getMessage() );
			}
			
		} else if ( s != null && s.equals("ezf") ) {

			extractZip( u );

		} else if ( s != null && s.equals("sfve") ) { // Form submitted to create send a file as attachment. Actual emailing is done here.
			 
			RequestPath rp = buildRequestPath();
			String subject = request.getParameter("subject");
			String recipient = request.getParameter("recipient");
			String message = request.getParameter("message");

			// Blank input redisplays the prompt form with the error and the same fn.
			if ( recipient == null || recipient.trim().length()==0 || message == null || message.trim().length() == 0 ) {
				request.setAttribute("errorMessage", "Recipient and body cannot be left blank");
				request.setAttribute("fn", request.getParameter("fn"));
				request.setAttribute("jfn", rp.file.getName() );
				dispatchToJsp("ipPromptForPublicLink.jsp");
			} else {

				// The user is looked up again and checked, because it is null once the session has
				// expired.
				UserHolder user = getCurrentUser();
				if ( user == null ) {
					request.setAttribute("errorMessage", "Not valid user. You session appears to be expired.");
					request.setAttribute("fn", request.getParameter("fn"));
					request.setAttribute("jfn", rp.file.getName() );
					dispatchToJsp("ipPromptForPublicLink.jsp");
				} else {
					
					SmtpMailer mailer = getMailer( user.getFullName() );
					mailer.setFromAddress( user.getEmail() );

					String ipAddress = request.getRemoteAddr();
					List<File> attachments = new ArrayList<File>(5);
					attachments.add( rp.file );
					
					File tempFile = null;
					// Above the threshold the file itself is not sent. Instead, an HTML footer
					// built for it is written to a temp file that replaces the attachment list.
					if ( rp.file.length() > EmbeddedSmtpServer.getInstance().getMinEmailSize() ) {
						
						String htmlContent = EmbeddedSmtpServer.getInstance().buildAttachmentFooter( attachments, ipAddress, rp.mountPoint, user.getLogin() );
						
						try {
							
							tempFile = File.createTempFile("SynAtt", ".htm" );
						} catch (IOException e) {
							LoggingFW.log(40000, this, "Unable to create temp file for email attachment. " + e.getMessage());
							showError("Unable to create temp file. Could not send email.");
							return true;
						}
						CommonUtils.writeToFile(tempFile, htmlContent );
						
						attachments.clear();
						attachments.add( tempFile );
					}
					
					try {

						// The typed message is wrapped into a minimal HTML document as the body.
						mailer.sendEmailWithAttachments(recipient, "", "", subject, "<html><body>" + message + "</body></html>", true, attachments );

					}catch( VelroniaException se ) {

						LoggingFW.log(40000, this, "Unable to send email for public link. " + se.getMessage() );
						// The temp file is deleted on both the failure and the success path.
						if ( tempFile != null ) {
							tempFile.delete();
						}
						showError("Unable to send email. " + se.getMessage() );
						return true;
					}

					if ( tempFile != null ) {
						tempFile.delete();
					}

					StringBuilder sb = new StringBuilder(0);
					sb.append("<h2>Success</h2>");
					sb.append("Email has been sent successfully containing your selected file.");

					request.setAttribute("infoMessage", sb.toString() );
					dispatchToJsp("ipConfMessage.jsp");

				}
			}

			
		} else if ( s != null && s.equals("upf") ) {

			dispatchToJsp("ipUploadForm.jsp");

		} else if ( s != null && s.equals("delf") ) {

			deleteSelected( u );

		} else if ( s != null && s.equals("updFile") ) {

			RequestPath rp = buildRequestPath();
			String updFile = request.getParameter("updFileName");
			LoggingFW.log(20000, this, "Uploading " + updFile  + " to " + rp.file.getAbsolutePath() );

			// The target folder and mounting point are stored in the session before UploadFile
			// runs. UploadFile gets this handler's request, response, worker and authorization
			// level, and afterwards the same fn is shown again.
			request.getSession().setAttribute("CurrentPathValue", rp.file.getAbsolutePath());
			request.getSession().setAttribute("CurrentMountingPoint", rp.mountPoint );
			
			LoggingFW.log(20000, this, "Content type: " + request.getContentType() );

			UploadFile uf = new UploadFile();
			uf.setRequest( request );
			uf.setResponse( response );
			uf.setAuthorizationLevel( getAuthorizationLevel() );
			uf.setWorker( worker );
			uf.handle();
			
			showSelected( u );

		} else {
			showMountingPoints( u );
		}
			
		return true;
	}
	
	/**
	 * Back points to the parent of rawPath, so "Docs$/a/b.txt" links to the encoding of "Docs$/a".
	 * A path at a mounting point's root links Home, and a rawPath ending in '$' is inserted
	 * without encoding.
	 */
	private void setBackLink( RequestPath rp ) {
		
		String link; 
		if ( rp.relativePath.trim().length() == 0 ) {
			link = "app?operation=mdh";
		} else {
			File f;
			
			link = "app?operation=mdh&st=dff&fn="
						+ (rp.rawPath == null ? "" : (
								rp.rawPath.endsWith("$") ? rp.rawPath : encodePath( (f = new File(rp.rawPath)).getParentFile().getPath() )
								) );
		}
		request.setAttribute("leftLink", link );
		request.setAttribute("leftLinkLabel", "Back");

	}

}
