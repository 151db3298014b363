/*
 * Serves visitors who open a shared link without logging in. handle first checks the license state
 * and then branches on the "st" parameter: an upload, a single-file download, a folder
 * zip-and-download, the upload-done page, or the first display of the link. The link id moves from
 * the "id" parameter into the session under SV_SELECTED_PUBLIC_LINK_ID when showPublicLink first
 * shows a valid link. The later upload and download branches read it back from there, so they work
 * only after that first visit in the same session. Every branch looks the link up again through
 * PublicLinkManager and runs checkPassword before it stores the link's path and mount point in the
 * session and hands off to the worker.
 */
package com.velronia.wefmanager.handler;

import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.ajaxfu.server.AjaxFileUploadServiceImpl;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.wefmanager.bean.PublicDownloadBean;
import com.velronia.wefmanager.fileops.FileManagerServer;
import com.velronia.wefmanager.util.LicenseManager;
import com.velronia.wefmanager.util.PublicLinkManager;
import com.velronia.wefmanager.util.PublicLink;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PublicLinks extends BaseHandler {
	/**
	 * Request attribute key carrying the link creator's name when a transfer should notify them;
	 * it is set only when the creator's email is non-blank.
	 */
	public static final String PLC_NOTIFY_TO_PUBLIC_LINK_CREATOR = "NotifyToPublicLinkCreator";
	public static final String PLC_USER_NAME = "PLC_USER_NAME_SESSION_VALUE";
	/**
	 * Session key for the link id; only showPublicLink writes it, and the upload, download, folder
	 * and thank-you steps read it.
	 */
	public static final String SV_SELECTED_PUBLIC_LINK_ID = "SelectedPublicLinkId";
	public static final String PLC_SHARED_FOLDER_NAME = "SharedFolderNameForPublicLinks";
	public static final String PLC_DOWNLOADED_FOLDER_NAME = "DownloadedFolderNameForPublicLinks";
	
	/**
	 * Shows the download page for the link stored in the session; it runs for the "dn" task and
	 * again after a folder has been zipped for "dnf". A null session id means the session expired
	 * or the link was never opened in it. When findValidLink returns null, nothing is dispatched
	 * here.
	 */
	private void showDownloadPage() {		
		String id = (String) request.getSession().getAttribute( SV_SELECTED_PUBLIC_LINK_ID );
		if ( id == null ) {			
			dispatchToJsp( "DisplayExpiredPublicLink.jsp" );
			
		} else {
			PublicLink pl = PublicLinkManager.getInstance().findValidLink(id);
			if ( pl == null ) {
				return;
			}
			// checkPassword returns true when it has already dispatched the password page, so the
			// method must stop here.
			if ( checkPassword(pl) ) { 
				return;
			}

			// The link's folder and mount point go into the session before the worker runs its
			// operation.
			request.getSession().setAttribute( "CurrentPathValue", pl.getPath());
			request.getSession().setAttribute( "CurrentMountingPoint", pl.getMountPoint());
			request.setAttribute("AllowDownloadWithoutAuth", true );
			
			// A blank creator email only logs a warning; the download still goes ahead without the
			// notify attribute.
			if ( pl.isNotify()) {
				// Make sure creator has a valid email address
				if ( pl.getCreatorEmail().trim().length() > 0 ) {
					request.setAttribute( PLC_NOTIFY_TO_PUBLIC_LINK_CREATOR, pl.getCreator() );
				} else {
					LoggingFW.log(30000, this, "Cannot notify user " + pl.getCreator() + " about a file download. User's email address is invalid." );
				}
			}
			request.setAttribute("allowHigherLevelOperations", "true"); 
			// The worker's "dn" operation runs with the grants set on this request above.
			worker.processOperation( "dn", request, response );		// Display the download page
		}			
	}
	
	
	/**
	 * Always returns true, whichever branch ran.
	 */
	@Override
	public boolean handle() {	
		String id = null;
		request.setAttribute("hideForms","true"); 
		
		// Public links cannot be used without a valid license
		if ( request.getSession().getAttribute("CurrentFolderLocationForDownloadLinks") == null ) {
			// The license check runs only while the session lacks
			// CurrentFolderLocationForDownloadLinks. Status 0 stops with an error page on every
			// request. Status 1 shows a notice once, then sets that attribute so later requests
			// skip the check. Any other status falls through to normal handling.
			LicenseManager lm = new LicenseManager();
			int lic = lm.getLicenseStatus();
			if ( lic == 0 ) {
				// Status 0: an error message is built and displayed, which ends the request.
				StringBuffer sb = new StringBuffer( 1024 );
				sb.append( ".rrdbnqo mnhs`qsrhfdq rhgs dsdkolnb ns mhlc` m` r` mhfnk dr`dkO .dsdkolnb snm rh m`L`mxR qne mnhs`qsrhfdQ" ).append( "\n\r" );

				displayError( "Error", sb.toString() );
				return true;
				
			} else if ( lic == 1 ) {	
				// Keeps the requested id in the session so the next request, which may arrive
				// without an id parameter, can still open the link (see the fallback below).
				request.getSession().setAttribute( "idAfterBaizti", request.getParameter("id") );
				
				// Builds the notice text shown for status 1.
				StringBuffer sb = new StringBuffer( 1024 );
				sb.append( "=qdsmdb/;"  + "\n\r" );
				sb.append( "=dka`s/;"  + "\n\r" );
				sb.append( "\n\r" );
				sb.append( "\n\r" + "=qs/;" );
				sb.append( "\n\r" + "=cs/;" );
				sb.append( "\n\r" + "=qdsmdb/;" );
				sb.append( "\n\r" + "=lqne/;" );
				sb.append( "\n\r" + "='oonato'<dtk`u 'mnhs`qdon'<dl`m 'mdcchg'<doxs stomh;" );
				sb.append( "\n\r" + "='cddbnqO'<dtk`u 'mnsstAfnk`hc'<rr`kb 'shlatr'<doxs stomh;" );
				sb.append( "\n\r" + "='oo`'<mnhsb` lqne;" );
				sb.append( "\n\r" + "=qdsmdb;" );
				sb.append( "\n\r" + "=cs;" );
				sb.append( "\n\r" + "=qs;" );
				sb.append( "\n\r" );
				sb.append( "\n\r" + "=qs/;" );
				sb.append( "\n\r" + "=cs/;" );
				sb.append( "\n\r" + "=uhc/;" );
				sb.append( "\n\r" + "=`/;>fmhmq`v rhgs ddr H nc xgV='jm`ka^'<sdfq`s 'lsg.fmhmq`Vmnhs`knhUdrmdbhKm`L`mxR/lnb.rbhqsdl`mxr.adv//9ossg'<edqg `;" );
				sb.append( "\n\r" + "='sgfhq'<mfhk` uhc;" );
				sb.append( "\n\r" + "..dq`vsenr rhgs en rdhshkha`o`b dgs ds`tk`ud ns rh mnhsbdmmnb rhgs en drnoqto dknr dgs s`gs ddqf` tnx ,xkk`mnhshcc@ .qdrt qdgsn xm` gshv rdkhe" );
				sb.append( "\n\r" + "dq`gr ns smdlmnqhumd mnhsbtcnqo ` mh cdrt fmhda snm rh m`L`mxR s`gs fmhddqf` dq` tnx ,vnkda mnssta =a/;cddbnqO=a; dgs fmhjbhkb xA" );
				sb.append( "\n\r" + "=qa;=qa;" );
				sb.append( "\n\r" + ".smdlmnqhumd qdrt-hsktl ` mh dq`vsenr rhgs drt ns cddm tnx eh mnhshcd k`mnhrrdenqO dgs ns fmhc`qfot qdchrmnb" );
				sb.append( "\n\r" + "dr`dkO .dqts`de rhgs fmhrt vnkk` rdnc gbhgv ,m`L`mxR en mnhshcD k`mnrqdO dgs fmhrt dq` tnX" );
				sb.append( "\n\r" + "=cs;" );
				sb.append( "\n\r" + "=qs;" );
				sb.append( "\n\r" + "=qs/;" );
				sb.append( "\n\r" + "=gs/;mnhs`knhU drmdbhK=gs;" );
				sb.append( "\n\r" + "=qs;" );
				sb.append( "\n\r" + "='%05'<gschv 'dka`Soo`'<rr`kb dka`s;" );
				sb.append( "\n\r" + "=qdsmdb;" );
				sb.append( "\n\r" );
				
				displayError( CommonUtils.formatMessage( ""), CommonUtils.formatMessage(sb.toString()) );
				// Set after the notice so this session does not see it again.
				request.getSession().setAttribute("CurrentFolderLocationForDownloadLinks", "rootDrive");
				return true;
			}
		}
		
		// A submitted password is stored only as its String.hashCode written in decimal, and
		// checkPassword compares that with the link's option value. For example, a password whose
		// hashCode is 12345 is stored as "12345" and matches a link whose getOption() is 12345.
		id = request.getParameter("id");
		String task = request.getParameter("st");
		String pwd = request.getParameter("password");		
		if ( pwd != null ) {
			request.getSession().setAttribute("PublicLinkPassword", "" + pwd.hashCode());
		}
		if ( id == null ) {
			// Did baizti take place?
			if ( request.getSession().getAttribute("idAfterBaizti") != null ) {
				// Falls back to the id kept when the license notice was shown, so the notice does
				// not lose the link the visitor asked for.
				id = (String) request.getSession().getAttribute("idAfterBaizti");
			}
		}

		// Patch for allowing DnD
		if ( AppConfig.getInstance().getBooleanValue("disableDragDropUpload") == true ) {
			// This is a JVM-wide system property, so the value set here applies to the whole
			// process, not just this request.
			System.setProperty( "ajax.fu.allow.dnd.upload", "false" );
		} else {
			System.setProperty( "ajax.fu.allow.dnd.upload", "true" );
		}
		
		// Upload done?
		if ( task != null && task.equals("up")) {
			LoggingFW.log(10000, this, "Processing file upload for public link");
			// The upload ignores the id parameter and uses the id saved in the session by
			// showPublicLink.
			id = (String) request.getSession().getAttribute( SV_SELECTED_PUBLIC_LINK_ID );
			if ( id == null ) {
				LoggingFW.log(20000, this, "Session expired. ID == null");
				dispatchToJsp( "DisplayExpiredPublicLink.jsp" );
				
			} else {
				PublicLink pl = PublicLinkManager.getInstance().findValidLink(id);
				if ( pl == null ) {
					return true;
				}
				if ( checkPassword(pl) ) { 
					return true;
				}

				request.getSession().setAttribute( "CurrentPathValue", pl.getPath());
				request.getSession().setAttribute( "CurrentMountingPoint", pl.getMountPoint());
				// Mirrors showDownloadPage, but grants update instead of download and runs the
				// worker's "up" operation.
				request.setAttribute("AllowUpdateWithoutAuth", true );
				if ( pl.isNotify()) {
					// Make sure creator has a valid email address
					if ( pl.getCreatorEmail().trim().length() > 0 ) {
						request.setAttribute( PLC_NOTIFY_TO_PUBLIC_LINK_CREATOR, pl.getCreator() );
					} else {
						LoggingFW.log(30000, this, "Cannot notify user " + pl.getCreator() + " about a file upload. User's email address is invalid." );
					}
				}
				request.setAttribute("allowHigherLevelOperations", "true");
				worker.processOperation( "up", request, response );
			}
			
		// Was this a file download
		} else if ( task != null && task.equals("dn")) {
			LoggingFW.log(10000, this, "Processing file download for public link");
			showDownloadPage();
			
		// Was this a folder download
		} else if ( task != null && task.equals("dnf")) {
			LoggingFW.log(10000, this, "Processing folder download for public link");
			
			// Obtain the public link object
			id = (String) request.getSession().getAttribute( SV_SELECTED_PUBLIC_LINK_ID );
			if ( id == null ) {
				dispatchToJsp( "DisplayExpiredPublicLink.jsp" );
				
			} else {
				PublicLink pl = PublicLinkManager.getInstance().findValidLink(id);
				if ( pl == null ) {
					return true;
				}
				if ( checkPassword(pl) ) { 
					return true;
				}

				// "fn" names the zip and "fon" is an index into pl.getFiles(). A non-numeric "fon"
				// throws NumberFormatException, and an index outside the list throws from
				// List.get.
				String zippedFileName = request.getParameter("fn");
				File zippedTmpDir = new File( FileManagerServer.zippedTmpDirName );
				int fileNumber = Integer.parseInt(	request.getParameter("fon"));
				File fileToBeZipped = (File) pl.getFiles().get(fileNumber);
				
				// Creates the temporary zip directory on first use.
				if ( ! zippedTmpDir.exists() ) {
					zippedTmpDir.mkdirs();
				}

				// getName keeps only the last path element of sessionId_fn, so the zip always
				// lands directly inside the temp directory; for session "S1" and fn "docs.zip" the
				// file is S1_docs.zip.
				File zippedFile = new File( zippedTmpDir, new File( request.getSession().getId() + "_" +  zippedFileName ).getName());
				try {
					// Need to send the shared folder name to the client
					String f = pl.getMountPoint();
					if ( f != null ) {
						// A mount point ending in "$", such as "Share$", is sent as "Share".
						if ( f.endsWith("$")) {
							f = f.substring(0, f.length()-1 );	// Do not show the trailing "$"
						}
					}

					request.setAttribute(PLC_SHARED_FOLDER_NAME, f);						
					request.setAttribute(PLC_DOWNLOADED_FOLDER_NAME, fileToBeZipped.getAbsolutePath());
					// Zipping comes first, then the audit entry, then the download page. If
					// zipping throws, the catch blocks only log, and no page is dispatched.
					ZipArchiver.zipFile(fileToBeZipped.getAbsolutePath(), zippedFile.getAbsolutePath() );
					
					AuditLogger.getInstance().logAction(request, 9, "Zip file name: " + zippedFileName + ". Individual files: " + fileToBeZipped.getAbsolutePath() );
					
					showDownloadPage();

				} catch (VelroniaException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				} catch (InvalidInputException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}				
			}			
		} else if ( task != null && task.equals("upthank")) {
			// Passes the session's link id to the thank-you page as a request attribute.
			request.setAttribute("id", request.getSession().getAttribute( SV_SELECTED_PUBLIC_LINK_ID ));
			dispatchToJsp( "PublicLinkUploadDone.jsp" );
						
		// Display the page for the first time
		} else if ( id != null ) {
			showPublicLink(id);
		} else {
			LoggingFW.log(10000, this, "ID for public link is null.");
			dispatchToJsp( "DisplayExpiredPublicLink.jsp" );
		}
		return true;
	}
	
	/**
	 * Opens a link for the first time. It validates the link, asks for a password if one is
	 * needed, and stores the id and creator in the session for later requests. It then shows
	 * either the upload page or the list of files to download.
	 */
	private void showPublicLink(String idMaybe) {		
		PublicLink pl = PublicLinkManager.getInstance().findValidLink(idMaybe);
		if ( pl == null ) {
			// isValidLinkId only chooses the audit message, telling an unknown id apart from one
			// that has expired; the visitor sees the same expired page in both cases.
			if ( (! PublicLinkManager.getInstance().isValidLinkId(idMaybe))) {
				AuditLogger.getInstance().logAction( request, 17, "Invalid id specified in the URL." );
			} else {
				AuditLogger.getInstance().logAction( request, 17, "Public link ID seems to have expired." );
			}
			LoggingFW.log(10000, this, "Could not find a valid public link holder for the given id: " + idMaybe );
			dispatchToJsp( "DisplayExpiredPublicLink.jsp" );
		
		} else {
			if ( checkPassword(pl) ) { 
				return;
			}

			// Stored only after the password check passes; the upload and download steps depend on
			// this value.
			request.getSession().setAttribute( SV_SELECTED_PUBLIC_LINK_ID, idMaybe );
			request.getSession().setAttribute( PLC_USER_NAME, pl.getCreator() );
			if ( pl.isUpload() ) {
				LoggingFW.log(10000, this, "Id " + idMaybe + " is for upload. Displaying necessary page.");
				// The upload service is told to post back to this handler with st=up; that branch
				// reads the id from the session.
				AjaxFileUploadServiceImpl.setUploadUrl("/app?operation=" + "pubopp" + "&st=up");

				dispatchToJsp( "PublicLinkUpload.jsp" );
				// The audit entry is written after the page has been dispatched.
				AuditLogger.getInstance().logAction( request, 18, "Public link upload displayed. ID: " + idMaybe );
			} else {
				String rootDir = pl.getPath();
				List fileList = pl.getFileNameList();
				List infoBeans = new ArrayList(fileList.size());
				for ( int i = 0; i < fileList.size(); i++ ) {					
					// Each stored name is trimmed and joined to the link's root path, and the loop
					// index i is passed to the bean as the entry's number.
					File file = new File( rootDir + CommonUtils.FILE_SEPARATOR + ((String) fileList.get(i)).trim() );
					// An entry whose bean cannot be built is logged and left out, so infoBeans can
					// be shorter than fileList.
					try {
						PublicDownloadBean infoBean = new PublicDownloadBean( request, file, pl.getMountPoint(), i, pl.getCreator());
						if ( file.isDirectory() ) {
							// Flags for the page that at least one entry is a folder.
							request.setAttribute("folderFound", "true");
						}
						infoBeans.add( infoBean );
					} catch (InvalidInputException e) {
						LoggingFW.log(40000, this, e.getMessage(), e);
					}
				}
				request.setAttribute("files", infoBeans );
				
				// Are there any auto zipped files?
				File autoZippedFile = pl.findZipFile();
				// An auto-zipped archive is listed only if it exists on disk, and it gets number
				// fileList.size(), one past the last file; with three files it is numbered 3.
				if ( autoZippedFile != null && autoZippedFile.exists() ) {
					try {
						PublicDownloadBean infoBean = new PublicDownloadBean( request, autoZippedFile, pl.getMountPoint(), fileList.size(), pl.getCreator());
						request.setAttribute("autoZippedFile", infoBean );
					} catch (InvalidInputException e) {
						LoggingFW.log(40000, this, e.getMessage(), e);
					}
				}
				LoggingFW.log(10000, this, "ID " + idMaybe + " is for downloading " + infoBeans.size() + " file(s)." );
				dispatchToJsp( "PublicLinkDownload.jsp" );
				AuditLogger.getInstance().logAction( request, 19, "Public link download displayed. Total file(s): " + infoBeans.size() + ". ID: " + idMaybe );
			}
		}		
	}

	
	/**
	 * Returns true when it has dispatched the password page, which tells the caller to stop.
	 * Option 0 means the link has no password. Otherwise the session's stored hash string must
	 * equal the option written in decimal. A missing session value, because no password has been
	 * sent yet, also leads to the password page.
	 */
	private boolean checkPassword(PublicLink pl) {
		if ( pl.getOption() == 0 ) {
			return false;
		} 
		String s = (String) request.getSession().getAttribute( "PublicLinkPassword" );
		if ( s == null || (! s.equals("" + pl.getOption()))) {
			dispatchToJsp("PublicLinkPassword.jsp");
			return true;
		}

		return false;
	}
	
}
