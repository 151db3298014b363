/*
 * Keeps every public link in an in-memory list that is loaded once from PublicLinks.dat in the
 * config folder when the singleton is first built. createPublicLink adds a link and rewrites the
 * whole file, and sendPublicLinkEmail wraps it: it creates the link, fills an upload or download
 * template and mails the URL. findActiveLink serves lookups by ID that ignore expired links, and
 * saveLinks drops expired links only when it writes. buildLinkUrl derives the host, scheme and
 * port from configuration each time it is called, so stored links keep only an ID and not a URL.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.ant.AntUtils;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailSender;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.TokenParser;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.session.SessionWorker;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.bean.ExistingPublicLinkBean;
import com.velronia.wefmanager.bean.ResourceDirector;
import com.velronia.wefmanager.handler.Discovery;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public final class PublicLinkManager {
	private static PublicLinkManager instance = null;
	/**
	 * A Vector, so single add, get and remove calls are synchronized, though the index loops over
	 * it are not atomic as a whole.
	 */
	private List links;
	
	// Constructor
	private PublicLinkManager () {
		// The list must exist before loadLinks runs, because loading appends to it.
		links = new Vector ();
		loadLinks ();
	}
	
	/*
	 * Creates a public link, emails it to the recipient and returns a message for the user
	 */
	public final String sendPublicLinkEmail (
			HttpServletRequest request, 
			String mountPoint, 
			String path, 
			String [] fileNames, 
			boolean upload,
			int daysValid,
			boolean internet,
			String userName, 
			String recipient, 
			String recipientName, 
			String subject, 
			String body, 
			boolean createNotificationEvent)  {
		

		// The day count is in milliseconds; for example, 7 days adds 7 × 86,400,000 = 604,800,000
		// ms to the current time.
		long expiration = System.currentTimeMillis() + ((24L * 3600L * 1000L) * daysValid);
		// A value of -1 means the link never expires, so a far-future timestamp replaces the
		// computed one.
		if (daysValid == -1) {
			expiration = 9999999999999L;
		}
		if (body == null || body.trim ().length () == 0) {
			body = "No comments.";
		}
		
		try {			
			UserHolder user = null;
			
			// The sender is found through the "Worker" session attribute; without a session worker
			// or a matching user, no link is created and a generic error is returned.
			SessionWorker sessionWorker = (SessionWorker)request.getSession ().getAttribute ("Worker");
			if (sessionWorker == null) {
				user = null;
		
			} else {		
				String parentName = sessionWorker.getLogin ();
				user = UserManager.getInstance ().fetchUserByLogin (parentName);			
			}
			
			if (user == null) {
				LoggingFW.log (40000, this, "Current user object is null. Cannot send a public link.");
				return "Could not send email due to an internal server error.";
			}
			
			String creator = user.getLogin ();
	
		
			// The link is created and saved before the mail is sent, so it stays valid even if
			// sending fails afterwards.
			String linkURL = createPublicLink (mountPoint, path, fileNames, upload, internet, expiration, request.getRemoteAddr(), creator, createNotificationEvent);
			
			String expirationDate = CommonUtils.formatDate (expiration);
			boolean toExpire = (daysValid < 0) ? true : false;
			
			// An empty string comes back when the template cannot be fetched or read, so the mail
			// body is then built from an empty template.
			String contentFromTemplate = loadEmailTemplate (upload);
	
			Hashtable v = new Hashtable ();
			v.put ("EndUserName", userName);
			v.put ("FileLink", linkURL);
			v.put ("Comment", body);
			
			if (toExpire == false) {
				v.put ("ExpirationDate", expirationDate);		
			} else {
				v.put ("ExpirationDate", "forever - it does not expire");
			}
			
			// The template fields are written with "##" delimiters and are filled from the four
			// keys set above.
			String finalString = CommonUtils.fillTemplate (contentFromTemplate, v, "##");
			
			String emailSubject;
			if (upload == true) {
				emailSubject = AppConfig.getInstance().getStringValue("publicLinkUploadSubject", "Link to upload file.");
			} else {
				emailSubject = AppConfig.getInstance().getStringValue("publicLinkDownloadSubject", "Link to download file.");
			}
	
			// A non-empty subject from the caller overrides the configured default subject.
			if (subject != null && subject.length () > 0) 
				emailSubject = subject;
			
			AuditTrail.init();
			MailSender mailSender = AuditTrail.getMailSender();
	
			mailSender.setFromName (user.getFullNameNeverBlank ());
			
			// The "admin" login takes its sender address from the adminEmail setting, while other
			// users send from their own email.
			String emailFrom = (user.getLogin ().equalsIgnoreCase ("admin")) ? AppConfig.getInstance().getStringValue("adminEmail", "") : user.getEmail ();
			mailSender.setFromAddress (emailFrom);
			
			// BCC
			String bcc = AppConfig.getInstance().getStringValue("PublicLinkBcc", "");
			// The special value BCC_TO_SELF copies the mail to the sender's own address, and an
			// invalid address clears the BCC instead of failing the send.
			if (bcc.equals("BCC_TO_SELF") == true) {
				bcc = emailFrom;
			}
			if (bcc.length () > 0 && MailSender.isValidEmail (bcc) == false) {
				LoggingFW.log (40000, this, "Value for PublicLinkBcc is not a valid email: " + bcc);
				bcc = "";
			}
			
			boolean sendAsHtml = AppConfig.getInstance().getStringValue("PublicLinkEmailInHtml", "true").equals("true");
	
			mailSender.setCharset("UTF-8");
			mailSender.send (recipient, recipientName, bcc, emailSubject, finalString, sendAsHtml);
			
			// The returned message is HTML, showing the recipient and a clickable link.
			return "An email containing a public link has been sent to <b>" + recipient + "</b>. That link is shown below." 
					+ "<br><br>"
					+ "<a href=\"" + linkURL + "\" target=\"_blank\" >" + linkURL + "</a>";
		
		} catch (VelroniaException ex) {
			LoggingFW.log (40000, this, ex.getMessage(), ex);
			return "Could not send email due to an internal server error.";
		
		}
		
	}
	
	/**
	 * Builds the URL as scheme, host, optional port and a fixed query ending in the link ID. HTTPS
	 * is used only when httpPortSSL is positive and useSSLForPublicLinks is not turned off, and it
	 * throws when no host or port can be found.
	 */
	private String buildLinkUrl (boolean internet, String linkId) throws VelroniaException {
		
		String prefix = "http://";
		
		boolean ssl = false;
		long httpPortSSL = AppConfig.getInstance().getLongValue("httpPortSSL", 0);
		if (httpPortSSL > 0) {
			if (AppConfig.getInstance().getStringValue ("useSSLForPublicLinks", "true").equalsIgnoreCase("true")) {
				prefix = "https://";
				ssl = true;
			}
		}
		
		StringBuilder sb = new StringBuilder(prefix);
		
		String ip = null;
		boolean showPort = true;
		
		// For internet links the order is: a configured publicIPForUrl, then a discovery domain,
		// then a detected public IP, then the last known public IP.
		if (internet) {
			ip = AppConfig.getInstance().getStringValue("publicIPForUrl", "");
			if (ip.trim().length() == 0) {
				
				// Check if direct discovery has been setup
				if (AppConfig.getInstance().getBooleanValue ("discWizardCompleted") && AppConfig.getInstance().getStringValue ("discoveryDomain", "").length () > 0) {
					// A discovery-domain host is written without a port, so the URL uses the
					// scheme's default port.
					ip = AppConfig.getInstance().getStringValue ("discoveryDomain") + ".filehub.example";
					showPort = false;
					
				} else {
					StringBuffer value = new StringBuffer();
					StringBuffer type = new StringBuffer();
					// getPublicIPType fills value when it succeeds; if it fails, the cached
					// Discovery.lastPublicIP is used only when it is a valid IP address, and
					// otherwise an exception is thrown.
					if (!Discovery.getPublicIPType(value, type)) {
						if (!CommonUtils.isValidIpAddress (Discovery.lastPublicIP)) {
							throw new VelroniaException ("Unable to fetch the public IP address for the server where FileHub is running. Ensure out-bound port 80 is open.");
						}
						ip = Discovery.lastPublicIP;
					} else {
						ip = value.toString();
					}
				}
				
			} else {
				int colonIndex = ip.indexOf(':');
				if (colonIndex > 0) {		// address already carries a port, or is IPv6
					showPort = false;
				}
			}
			
		} else {
			ip = AppConfig.getInstance().getStringValue("privateIPForUrl", "");
			if (ip.trim().length() == 0) {		
				// With no configured private address, the address reported by AntUtils is used.
				ip = AntUtils.getPrivateIp();
			} else {
				int colonIndex = ip.indexOf(':');
				if (colonIndex > 0) {		// address already carries a port, or is IPv6
					showPort = false;
				}
			}
		}

		if (showPort == false) {
			sb.append(ip);
		} else {
			// HTTPS uses httpPortSSL; plain HTTP tries httpPort and then httpPort2. A port of zero
			// or less at the end is an error.
			long port = 0;
			if (ssl) {
				port = AppConfig.getInstance().getLongValue ("httpPortSSL", 0);
			} else {
				port = AppConfig.getInstance().getLongValue ("httpPort", 0);
				if (port <= 0) {
					port = AppConfig.getInstance().getLongValue ("httpPort2", 0);
				}
			}
			if (port <= 0) {
				throw new VelroniaException ("Unable to get the port for HTTP server.");
			}

			String portPart = "";
			if (port == 80) {
				portPart = "";
			} else if (ssl && port == 443) {
				portPart = "";
			} else {
				portPart = ":" + port;
			}
			sb.append(ip).append(portPart);
		}

		return sb.append("/app?operation=pubopp&id=").append(linkId).toString();		
	}
	

	
	/*  
	 * Creates and stores a public link and returns the URL to access it
	 */
	public final String createPublicLink (String mountPoint, String path, String [] filesToOpen, boolean upload, boolean internet, long expiration, String ip, String creator, boolean createNotificationEvent) throws VelroniaException {
		if (ip.indexOf (":") >= 0) {
			// IPv6 addresses are not encoded into the link ID
			ip = "127.0.0.1";
		}
		String encodedIp = CommonUtils.replace (ip, ".", "A", true);
		encodedIp = CommonUtils.replace (encodedIp, ":", "B", true);
		// The ID is the current milliseconds, "X", the encoded IP and 5 random characters, for
		// example 1700000000000X192A168A1A5 followed by five characters.
		String linkId = System.currentTimeMillis() + "X" + encodedIp + CommonUtils.randomString (5);
		String linkURL = buildLinkUrl (internet, linkId);
		
		PublicLink link = new PublicLink (this);
		link.expiration = expiration;
		link.fileNames = CommonUtils.join (filesToOpen, ":");
		link.linkId = linkId;
		link.path = path;
		link.upload = upload;
		link.mountPoint = mountPoint;
		link.creator = creator;
		link.notify = createNotificationEvent;

		links.add (link);
		// Every new link rewrites the whole file, which also drops any links that have expired in
		// the meantime.
		saveLinks ();
		
		return linkURL;
	}
	
	/*
	 * Loads the email template, downloading it first if it is missing, and returns the content
	 */
	private String loadEmailTemplate (boolean upload) {
		String fileName = null;
		
		if (upload) {
			fileName = "PublicUploadTemplate.txt";
		} else {
			fileName = "PublicDownloadTemplate.txt";
		}
		
		// Load the template from file
		File templateFile = new File (StaticConfig.getInstance().getConfigFolder() + fileName);
		// The template is downloaded only when the local copy is missing; it is then written to
		// the config folder and read from there on later calls.
		if (templateFile.exists () == false) {
			try {
				String contentFromServer = CommonUtils.fetchUrl (ResourceDirector.getInstance ().getResourceDownloadUrl() + fileName);
				CommonUtils.writeFile (templateFile, contentFromServer);
			
			} catch (VelroniaException ex) {
				LoggingFW.log (40000, this, "Unable to fetch necessary file from Examplesoft's website.");
				return "";
			}
		}
		
		try {
			String contentFromFile = CommonUtils.readFile (templateFile, "UTF-8");
			return contentFromFile;
			
		} catch (IOException ex) {
			LoggingFW.log (40000, this, ex.getMessage(), ex);
			return "";
		}
	}
	
	// Singleton object control
	public static PublicLinkManager getInstance () {
		// The first call loads the links file from disk.
		if (instance == null) {
			instance = new PublicLinkManager ();
		}
		return instance;
	}
	
	private static File getLinksFile () {
		return new File (StaticConfig.getInstance().getConfigFolder() + "PublicLinks.dat");
	}

	/**
	 * Builds both the internet and the local URL for every link. A link whose URL cannot be built
	 * is logged and left out of the result entirely.
	 */
	public final List getExistingLinks () {
		List list = new ArrayList ();
		for (int i=0; i < links.size (); i++) {
			ExistingPublicLinkBean epl = new ExistingPublicLinkBean ();
			
			try {
				epl.setInternetAnchor(buildLinkUrl(true, ((PublicLink)links.get(i)).linkId));
				epl.setLocalAnchor(buildLinkUrl(false, ((PublicLink)links.get(i)).linkId));
				// The creation date is decoded from the link ID and is 0 when the ID cannot be
				// decoded.
				epl.setCreationDate(parseLinkId(((PublicLink)links.get(i)).linkId));
				epl.setExpirationDate(((PublicLink)links.get(i)).expiration);
				epl.setLinkId(((PublicLink)links.get(i)).linkId);
				epl.setUpload(((PublicLink)links.get(i)).upload);
				epl.setCreator(((PublicLink)links.get(i)).creator);
				epl.setNotify(((PublicLink)links.get(i)).notify);
				epl.setInternet(true);
	
				list.add (epl);
				
			} catch (VelroniaException ex) {
				LoggingFW.log (40000, this, ex.getMessage(), ex);
			}
		}
		return list;
	}

	private long parseLinkId (String linkId) {
		try {
			long decoded = CommonUtils.decodeId(linkId);
			return decoded;
		} catch (VelroniaException ex) {
			LoggingFW.log(40000, this, "Invalid linkId encountered. ID: " + linkId);
			return 0;
		}
	}
	
	/**
	 * Expired links still in memory are not matched here, but they stay in the list until
	 * saveLinks filters them out of the file.
	 */
	public final PublicLink findActiveLink (String id) {
		long now = System.currentTimeMillis ();
		for (int i=0; i < links.size (); i++) {
			if (((PublicLink)links.get(i)).linkId.equals (id) && ((PublicLink)links.get(i)).expiration > now) {
				return (PublicLink)links.get(i);
			}
		}
		return null; 
	}
	

	/**
	 * Each line is parsed into a link, and only unexpired links are added. A missing file leaves
	 * the list empty, and an IOException stops reading at that point, keeping the links already
	 * loaded.
	 */
	private void loadLinks () { 
		File file = getLinksFile ();
		if (file.exists () == false) {
			LoggingFW.log (10000, this, "Public links file not found.");
			return;
		
		} else {
			if (LoggingFW.isDebugEnabled (this)) {
				LoggingFW.log (10000, this, "Public link file exists. File size is: " + file.length() + " bytes");
			}
		}
		
		try {
			long now = System.currentTimeMillis ();
			LineNumberReader lnr = new LineNumberReader (new FileReader (file));
			
			String input = null;
			while ((input = lnr.readLine ()) != null) {
				
				PublicLink link = new PublicLink (this);

				boolean bContinue = false;
				LoggingFW.log (10000, this, "A holder line: " + input);
				
				if (input.trim ().length () == 0) {
					bContinue = false;
					
				} else {
					TokenParser tp = new TokenParser (input, "|");
					// Lines with fewer than 5 tokens are skipped. Fewer than 8 tokens, or a
					// non-numeric first token, means the older layout without a build number; any
					// other line is read as versioned.
					if (tp.count() < 5) {
						LoggingFW.log (30000, link, "Input line for public link has less than 5 tokens. Line = " + input);
						bContinue = false;
						
					} else if (tp.count() < 8 || CommonUtils.isNumeric (tp.get(0)) == false) {
						bContinue = link.parseLegacyRecord (tp);
					
					} else {
						bContinue = link.parseCurrentRecord (tp);
					}
				}
				
				if (bContinue) {
					// Expired records are not loaded, so the next save removes them from the file.
					if (link.expiration > now) {
						links.add (link);
					} else {
						if (LoggingFW.isDebugEnabled (this)) {
							LoggingFW.log (10000, this, "Link's expiration date is less than the current date. Exp. date: " + CommonUtils.formatDate (link.expiration) + ", current date: " + CommonUtils.formatDate (now));
						}
					}
				}
			}
			LoggingFW.log (10000, this, links.size () + " public links found.");
			
		} catch (IOException ex) {
			LoggingFW.log (40000, this, ex.getMessage(), ex);
		}
	}
	
	/**
	 * Removes only the first link with the ID and changes only memory; the file keeps the link
	 * until saveLinks next runs.
	 */
	public final void removeLink (String idToRemove) {
		for (int i=0; i < links.size (); i++) {
			if (((PublicLink)links.get(i)).linkId.equals (idToRemove)) {
				links.remove (i);
				break;
			}
		}
	}
	
	/**
	 * Deletes and rewrites the whole file from the in-memory list, leaving out expired links. It
	 * is synchronized so that two saves do not interleave their writes.
	 */
	public final synchronized boolean saveLinks () {
		File file = getLinksFile ();
		if (file.exists ()) {
			file.delete ();
		}
		
		try {
			long now = System.currentTimeMillis ();
			PrintWriter pw = new PrintWriter (
					new BufferedOutputStream (
							new FileOutputStream (file)));
		
			for (int i=0; i < links.size(); i++) {
				PublicLink link = (PublicLink)links.get (i);
				if (link.expiration > now) {
					// Each line is written in the versioned layout with the current build number,
					// and the notify field at token 5, which is what parseCurrentRecord reads for
					// builds from 1392 on.
					pw.println (VersionManager.getInstance().getBuildNumber()
							+ "|" + link.creator 
							+ "|" + link.linkId 
							+ "|" + link.upload 
							+ "|" + link.expiration 
							+ "|" + ((link.notify) ? "1" : "0") 
							+ "|" + link.mountPoint
							+ "|" + link.path
							+ "|" + link.fileNames);
				}
			}
			pw.close ();
			
		} catch (FileNotFoundException ex) {
			LoggingFW.log (40000, this, ex.getMessage(), ex);
			return true;
		}
		return true; 
	}
	/*
	 * Returns true if the string passed looks like a valid linkId 
	 */
	public static boolean isValidLinkId (String linkId) {
		// The minimum length is 26: 13 timestamp digits, the "X", a 7-character encoded IP such as
		// 0A0A0A0, and the 5-character suffix.
		if (linkId != null && linkId.length() >= 26) {	
			String prefix = linkId.substring(0, 13);			
			// The IP part starts after index 13, skipping the "X", and ends before the random
			// suffix.
			String ip = linkId.substring(14, linkId.length() - 5);
			String suffix = linkId.substring(linkId.length() - 5, linkId.length());
			
			// The IP is checked only when it contains an "A" after its first character; otherwise
			// only the digit prefix and the suffix length decide.
			if (ip.indexOf('A') > 0) {
				String decodedIp = CommonUtils.replaceAll(ip, "A", ".");
				if (CommonUtils.isValidIpAddress(decodedIp) == false) {
					return false;
				}
			}
			if (CommonUtils.isDigits(prefix) == false) {
				return false;
			}
			if (suffix.length() != 5) {
				return false;
			}
		
		} else {
			return false;
		}
		return true;
	}

}
