/*
 * Keeps the in-memory list of shared links, persists it to PublicLinks.dat in the config folder,
 * and builds the URLs and emails that hand links out. The singleton constructor reads the file
 * once through loadLinks, dropping expired or unparsable lines. createLink adds a link and
 * rewrites the whole file through saveLinks, and sendPublicLink wraps createLink with the
 * logged-in user lookup and the templated email. Link IDs combine the creation time, the
 * requester's IP and five random characters, which isValidLinkId and parseCreationTime take apart
 * again.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.ant.NetUtils;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.session.Worker;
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

/*
 * Keeps the public links and stores them in PublicLinks.dat.
 */

public final class PublicLinkManager {

	/**
	 * Can be overridden by a system property; PublicLink.findZipFile matches files that start with
	 * this prefix and end in .zip.
	 */
	public static final String ZIP_FILE_PREFIX = System.getProperty("auto.zip.filename.prefix", "Syn_CombinedFiles_"); //$NON-NLS-1$ //$NON-NLS-2$
	private static PublicLinkManager instance=null; 
	/**
	 * Holds PublicLink objects, including links that expire after loading; expiry is checked again
	 * on lookup and on save.
	 */
	private List links  = new Vector(); 
	
	/**
	 * The first call creates the manager, and that is when PublicLinks.dat is read.
	 */
	static public PublicLinkManager getInstance(){
		if (instance==null){
			instance = new PublicLinkManager(); 
		}
		return instance;
	}
	/**
	 * Example: http://192.168.1.1:8181/app?operation=
	 * @param internet true for the internet address, false for the local one
	 * @throws VelroniaException
	 */
	public static String buildBaseUrl(boolean internet) throws VelroniaException {
		String protocol 	= "http://";
		boolean needPort 	= true;
		
		// Do we use SSL for links?
		int portNum = AppConfig.getInstance().getIntValue( "httpPortSSL", 0);
		boolean useSSL = false;
		if (portNum > 0 && AppConfig.getInstance().getStringValue( "useSSLForPublicLinks", "true" ).equalsIgnoreCase( "true" ) ) {
			protocol = "https://";
			useSSL = true; 
		} 
		
		// Build the anchor part
		StringBuilder anchor = new StringBuilder( protocol );
		if (internet){
			String internetIP = AppConfig.getInstance().getStringValue( "publicIPForUrl", "" );
			// With no configured public address, a dynamic domain set up through the discovery
			// wizard takes priority. Otherwise the public IP is discovered, falling back to the
			// last discovered address, and the call fails if neither is a valid IP.
			if (internetIP.trim().length() == 0){
				// See if Dynamic domain is being used
				if (AppConfig.getInstance().getBooleanValue( "discWizardCompleted" ) && AppConfig.getInstance().getStringValue( "discoveryDomain", "").length() > 0 ){
					internetIP = AppConfig.getInstance().getStringValue( "discoveryDomain" ) + ".dynamic.example"; 
					// The dynamic domain is used without a port.
					return anchor.append( internetIP ).append( "/app?operation=" ).toString();
				}else{
					StringBuffer sbPublicIP 	 = new StringBuffer();
					StringBuffer sbPrivateIP 	 = new StringBuffer();
					boolean ret = Discovery.getPublicIPType( sbPublicIP, sbPrivateIP );
					if (! ret){
						if (! CommonUtils.isValidIPAddress( Discovery.lastPublicIP ) ){
							throw new VelroniaException("Unable to fetch the public IP address for the server where Acme Transfer is running. Ensure out-bound port 80 is open.");
						}else{
							internetIP = Discovery.lastPublicIP;
						}
					}else{
						// Looks like we got a public IP address.
						internetIP = sbPublicIP.toString();
					}
				}
			}else{
				// An address that already contains a port needs no port appended.
				int ii = internetIP.indexOf(':');
				// Index 0 is excluded, so only a colon after at least one character, as in
				// host:9000, turns off the port suffix.
				if (ii > 0){
					needPort = false;
				}
			}
			anchor.append( internetIP );
		}else{
			needPort 	  = true; 
			String privateIP = AppConfig.getInstance().getStringValue( "privateIPForUrl", "" );
			if (privateIP.trim().length() == 0){
				// A blank privateIPForUrl falls back to this machine's detected address, which
				// always gets a port appended.
				privateIP = NetUtils.getLocalIPAddress();
			}else{
				// An address that already contains a port needs no port appended.
				int ii = privateIP.indexOf(':');
				if (ii > 0){
					needPort = false;
				}
			}
			anchor.append( privateIP );
		} 
		
		// Do we need port numbers? 
		if (needPort) {
			int port = 0;
			if (useSSL){
				// Use the SSL port
				port = AppConfig.getInstance().getIntValue( "httpPortSSL", 0);
			}else{
				port = AppConfig.getInstance().getIntValue( "httpPort", 0);
				if (port <= 0){
					port = AppConfig.getInstance().getIntValue( "httpPort2", 0); 
				}
			}
			// With no positive port configured, no URL can be built, so the call fails.
			if (port <= 0){
				throw new VelroniaException("Unable to get the port for HTTP server.");
			}
			// Avoid using port 80 and 443 explicitly.
			if (port == 80){
				// We don't do anything. 
			} else if (useSSL && port == 443){
				// We avoid adding port 
			}else{
				anchor.append( ":").append( port );
			}
		}
		anchor.append( "/app?operation=" ); 
		
		return anchor.toString(); 
	}
	
	private PublicLinkManager(){
		loadLinks( ); 
	}
	/**
	 * The creation time comes from the leading timestamp of the link ID; an ID that cannot be
	 * parsed is logged and shown with creation time 0.
	 */
	private long parseCreationTime(String s){
		try{
			return CommonUtils.extractTimestamp(s); 
		}catch(VelroniaException e){
			LoggingFW.log(40000, this, "Invalid linkId encountered. ID: " + s );
			return 0; 
		}
	}
	/**
	 * Looks up a valid link and returns its reference if found or a null if not found. 
	 * @param id
	 */
	public final PublicLink findValidLink( String id ){
		// Links that expire after startup stay in the list, so expiry is tested here against the
		// current time. A matching but expired ID returns null, just like an unknown one.
		long now = System.currentTimeMillis();
		for (int i=0; i < links.size(); i++){
			if (((PublicLink) links.get(i)).linkId .equals( id) ){
				if (((PublicLink) links.get(i)).expirationTime > now ){
					return (PublicLink) links.get(i); 
				}
			}
		} 
		return null; 
	}
	/**
	 * Sends an email to recipient. 
	 * @param expirationInDays if negative means never expires. 
	 */
	public final String sendPublicLink(HttpServletRequest request, String mountPoint, String path, String fileNames[], boolean isUpload, int expirationInDays, boolean internet, String endUserName, String recipient, String cc, String subject, String comment, String fullLink, boolean notify) {
		// The 1000L factor makes the multiplication use long arithmetic, so large day counts do
		// not overflow int; for example, 7 days adds 604,800,000 ms.
		long expires = System.currentTimeMillis() + (1000L * 60 * 60 * 24 * expirationInDays ); 
		// Only -1 gets the fixed constant as its expiry; other negative counts subtract days from
		// the current time.
		if (expirationInDays == -1){
			expires = 9999999999999L; 
		}
		if (comment == null || comment.trim().length() == 0){
			comment = "No comments."; 
		}
		try{
			// The creator comes from the session's Worker attribute. Without one, or if that login
			// no longer resolves to a user, no link is created.
			Worker worker = (Worker) request.getSession().getAttribute("Worker");
			UserHolder uh = null;
			if (worker == null) {
				uh = null; 
			}else{
				String login = worker.getLogin();
				uh = UserManager.getInstance().fetchUserByLogin( login ); 
			}
			if (uh == null){
				// This is not good. It means this is not a logged-in session. 
				LoggingFW.log(40000, this, "Current user object is null. Cannot send a public link."); 
				return "Could not send email due to an internal server error."; 
			}
			// The link is created and stored before any email is attempted, so it stays saved even
			// if sending fails later.
			String link = createLink(mountPoint, path, fileNames, isUpload, internet, expires, request.getRemoteAddr(), uh.getLogin(), fullLink, notify ); 
			
			// A blank recipient means no email is sent; the caller gets the link as HTML to hand
			// out.
			if (recipient == null || recipient.trim().length() == 0 ){
				return "Following link can be used to " + ( isUpload ? " upload files" : " download file(s)" ) + ".<br><br><a href=\"" + link + "\" target=\"_blank\" >" + link + "</a>";
			}
			
			String exp = CommonUtils.formatDate( expires );
			// Any negative count, not only -1, selects the never-expires wording for
			// ExpirationDate.
			boolean noExpiration = expirationInDays < 0; 
			
			// Send the email
			String msgText = loadEmailTemplate(isUpload);
			Hashtable htTokens = new Hashtable();
			htTokens.put("EndUserName", endUserName);
			htTokens.put("FileLink", link);
			htTokens.put("Comment", comment);
			if (noExpiration == false){
				htTokens.put("ExpirationDate", exp);
			}else{
				htTokens.put("ExpirationDate", "forever - it does not expire"); 
			}
			// Placeholders delimited by "##" are replaced. If the template could not be loaded,
			// msgText is empty and the email body is empty.
			msgText = CommonUtils.replaceTokens(msgText, htTokens, "##"); 
							
			String subjectLine;
			if (isUpload){
				subjectLine = AppConfig.getInstance().getStringValue( "publicLinkUploadSubject", "Link to upload file." ); 
			}else{
				subjectLine = AppConfig.getInstance().getStringValue( "publicLinkDownloadSubject", "Link to download file."); 
			}
			if (subject != null && subject.length() > 0 ) {
				// Custom subject line has been provided. 
				subjectLine = subject; 
			}
			SmtpMailer mailer = PolicyAlertManager.getInstance().getMailer(); 
			mailer.setFromName( uh.getFullNameNeverBlank() );
			String replyTo = "";
			// The admin account sends from the configured adminEmail, and every other user from
			// their own address; that address is also the BCC_TO_SELF target.
			if (uh.getLogin().equalsIgnoreCase("admin")){
				replyTo = AppConfig.getInstance().getStringValue( "adminEmail", "" );
			}else{
				replyTo = uh.getEmail(); 
			}
			mailer.setFromAddress( replyTo );  
			String bccAddr = AppConfig.getInstance().getStringValue( "PublicLinkBcc", "" );
			if (bccAddr.equals("BCC_TO_SELF")){
				bccAddr = replyTo; 
			}
			// An invalid BCC is logged and dropped rather than failing the send; an empty value
			// means no BCC.
			if (bccAddr.length() > 0 && SmtpMailer.isValidEmail(bccAddr) == false){
				LoggingFW.log(40000, this, "Value for PublicLinkBcc is not a valid email: " + bccAddr);
				bccAddr = ""; 	
			}

			// Is the email in HTML format? 
			boolean useHTML = AppConfig.getInstance().getStringValue( "PublicLinkEmailInHtml", "true").equals("true"); 
			mailer.setContentCharset("UTF-8"); 
			mailer.sendEmailWithOptions( recipient, cc, bccAddr, subjectLine, msgText, useHTML );
			
			// The recipient is HTML-escaped because it comes from the caller and is echoed into
			// the returned markup.
			return "An email containing a public link has been sent to <b>" + escapeHtml( recipient ) + "</b>. That link is shown below.<br><br><a href=\"" + link + "\" target=\"_blank\" >" + link + "</a>"; 
		}catch(VelroniaException e){
			// Failures from createLink, URL building or sending are logged and all end in the same
			// generic message.
			LoggingFW.log(40000, this, e.getMessage(), e); 
		} 
		return "Could not send email due to an internal server error.";
	}
	/**
	 * Creates a link, stores it and returns it. 
	 * Synchronized so that concurrent calls do not corrupt the links file. 
	 * @return the internet URL or the local URL based on what the user selects. 
	 * @throws VelroniaException 
	 */
	final public synchronized String createLink(String mountPoint, String path, String fileNames[], boolean isUpload, boolean internet, long expiration, String remoteAddr, String creator, String fullLink, boolean notify) throws VelroniaException{
		// Any address containing a colon is replaced with the loopback address, so the ID's IP
		// part holds only digits and 'A'.
		if (remoteAddr.indexOf(":")>=0){
			// For IPV6
			remoteAddr = "127.0.0.1"; // This is only put in the link ID. 
		}
		String encodedIp = CommonUtils.replace( remoteAddr, ".", "A", true);
		encodedIp = CommonUtils.replace( encodedIp, ":", "B", true); 
		String linkId = System.currentTimeMillis() + "X" + encodedIp + CommonUtils.randomString(5); 
		String link = buildOperationUrl( internet, linkId );
		PublicLink pl = new PublicLink(this); 
		pl.expirationTime 	= expiration;
		pl.fileNames 		= CommonUtils.join(fileNames, ":");
		pl.linkId 			= linkId;
		pl.path 			= path;
		pl.upload 			= isUpload; 
		pl.mountPoint 		= mountPoint; 
		pl.creator			= creator; 
		pl.notify 			= notify; 
		pl.option			= fullLink.hashCode(); 

		// Because this method and saveLinks share the manager's lock, writers of the links file
		// are serialized; the new link is written out at once.
		links.add( pl );
		saveLinks(); 
		return link ;
	}
	/**
	 * Escapes the five HTML-significant characters, so a<b becomes a&lt;b; null gives an empty
	 * string.
	 */
	private static String escapeHtml(String s){
		if (s == null){
			return "";
		}
		StringBuilder sb = new StringBuilder( s.length() );
		for (int i=0; i < s.length(); i++){
			char c = s.charAt(i);
			switch (c){
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	private static String buildOperationUrl(boolean internet, String linkId) throws VelroniaException {
		// Appends the pubopp operation and the ID to the base URL, so any exception from
		// buildBaseUrl propagates to the caller.
		return buildBaseUrl( internet ) + "pubopp&id=" + linkId;
	}
	private String loadEmailTemplate(boolean forUpload){
		// We need to get the download template. 
		String templateName = "";
		if (forUpload){
			templateName = "PublicUploadTemplate.txt";
		}else{
			templateName = "PublicDownloadTemplate.txt";
		}
		// A missing template is downloaded from the resource URL and written into the config
		// folder, so later calls read the local copy. A failed download returns an empty template.
		File target = new File( StaticConfig.getInstance().getConfigFolder() + templateName ); 
		if (target.exists() == false){
			
			try {
				String data = CommonUtils.fetchUrl( ResourceDirector.getInstance().getResourceDownloadUrl() + templateName ); 
				CommonUtils.writeFile( target, data );
			} catch (VelroniaException e) {
				// Not being able to get this template file is a shame and is really not OK. 
				LoggingFW.log(40000, this, "Unable to fetch necessary file from Acme's website."); 
				return ""; 
			} 
		}
		// Now load the file contents. 
		try {
			return CommonUtils.readFile(target, "UTF-8");
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e); 
		} 
		return "";
	}
	private static File getLinksFile(){
		return new File( StaticConfig.getInstance().getConfigFolder() + "PublicLinks.dat"); 
	}
	/**
	 * Returns a list of ExistingPublicLinkBean 
	 */
	public final List getExistingLinks( ){
		List ll = new ArrayList();
		for (int i=0; i < links.size(); i++){
			try {
				ExistingPublicLinkBean lb = new ExistingPublicLinkBean(); 
				// Each link gets both an internet and a local URL; if either cannot be built, the
				// error is logged and that link is left out of the result.
				lb.setInternetAnchor( buildOperationUrl( true, ((PublicLink) links.get(i)).linkId ));
				lb.setLocalAnchor( buildOperationUrl( false, ((PublicLink) links.get(i)).linkId ));
				lb.setCreationDate( parseCreationTime(((PublicLink) links.get(i)).linkId) );
				lb.setExpirationDate(((PublicLink) links.get(i)).expirationTime); 
				lb.setLinkId( ((PublicLink) links.get(i)).linkId ); 
				lb.setUpload(((PublicLink) links.get(i)).upload );
				lb.setCreator(((PublicLink) links.get(i)).creator );
				lb.setNotify(((PublicLink) links.get(i)).notify ); 
				// The internet flag is always set to true, whichever URL the link was created
				// with.
				lb.setInternet(true);
				ll.add( lb ); 
			} catch(VelroniaException e){
				LoggingFW.log(40000, this, e.getMessage(), e); 
			}
		}
		return ll; 
	}
	private void loadLinks( ){
		File f = getLinksFile();
		// A missing file means there are no links yet, and the list stays empty.
		if (f.exists() == false){
			LoggingFW.log(10000, this, "Public links file not found."); 
			return;  // File not found. 
		}else{
			if (LoggingFW.isDebugEnabled(this)){
				LoggingFW.log(10000, this, "Public link file exists. File size is: " + f.length() + " bytes"); 
			}
		}
		LineNumberReader reader = null;
		try {
			long now    	= System.currentTimeMillis();
			FileReader fr 	= new FileReader( f );
			reader = new LineNumberReader( fr );
			String line = ""; 
			while( (line =reader.readLine()) != null ){
				PublicLink pl = new PublicLink(this); 
				boolean parsed = false;
				LoggingFW.log(10000, this, "A holder line: " + line );
				// Lines are dispatched by token count. Fewer than 5 tokens are logged and skipped,
				// and 5 to 7 tokens are parsed as legacy. With 8 or more, parseLine is used when
				// token 0 is an integer build number, and the legacy parser otherwise, since a
				// link ID contains an X.
				if (line.trim().length() == 0){
					// Empty line 
				}else{
					TokenList tl = new TokenList( line, "|");
					if ( tl.size() < 5 ){
						LoggingFW.log(30000, pl, "Input line for public link has less than 5 tokens. Line = " + line);
					}else if (tl.size() >= 8 ){
						if ( CommonUtils.isInteger( tl.getToken(0) ) == false ){
							parsed = pl.parseLegacyLine( tl );  
						}else{
							parsed = pl.parseLine(tl);
						}
					}else{
						parsed = pl.parseLegacyLine( tl );  
					}
				}
				if (parsed){
					// Links already expired at load time are dropped, so the next saveLinks leaves
					// them out of the file.
					if (pl.expirationTime > now ){
						links.add( pl );
					}else{
						if (LoggingFW.isDebugEnabled(this)){
							LoggingFW.log(10000, this, "Link's expiration date is less than the current date. Exp. date: " + CommonUtils.formatDate(pl.expirationTime) + ", current date: " + CommonUtils.formatDate(now) );
						}
					}
				}
			}
			LoggingFW.log(10000, this, links.size() + " public links found." );
			// fr is closed here after a normal read, and the finally block closes reader on every
			// path, including after an IOException.
			fr.close(); 
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e); 
		}finally{
			if (reader != null){
				try { reader.close(); } catch (IOException e) { /* We don't care */ }				reader = null; 
			}
		}
	}
	/**
	 * Removes the link with the given link ID.
	 * @param fullLink the link ID
	 */
	public final void removeLink( String fullLink ) {
		// Removes only the first link whose ID equals the argument, and only from memory; the file
		// changes on the next saveLinks.
		for (int i=0; i < links.size(); i++){
			if (((PublicLink) links.get(i)).linkId.equals(fullLink)){
				links.remove(i); 
				break;
			}
		}
	}
	/**
	 * Note: this method is synchronized 
	 */
	final public synchronized boolean saveLinks( ){
		File f = getLinksFile();
		// The file is deleted and rewritten from the list, so only links still valid at this
		// moment are written. Expired links are logged and left out of the file but stay in
		// memory.
		if (f.exists() ) {
			f.delete(); 
		}
		try {
			long now = System.currentTimeMillis(); 
			PrintWriter out = new PrintWriter( new BufferedOutputStream( new FileOutputStream( f ) ) );
			for (int i=0; i < links.size(); i++){
				if ( ((PublicLink) links.get(i)).expirationTime > now ){
					String line = ((PublicLink) links.get(i)).serialize();
					out.println( line );
				}else{
					LoggingFW.log(20000, this, "Public link " + ((PublicLink) links.get(i)).linkId + " has expired. Removing it." );
				}
			} 
			// TODO: Why not close it in a finally block? 
			out.close(); 
			out = null; 
		} catch (FileNotFoundException e) {
			// The method returns true even when the file could not be opened; the failure is only
			// logged.
			LoggingFW.log(40000, this, e.getMessage(), e); 
		} 
		return true; 
	}
	
	
	/**
	 * Returns true if the ID is valid and false if it is not. 
	 * 
	 * ID format: creationTime X uploaderIP security    
	 * 
	 * @param linkId
	 */
	public final static boolean isValidLinkId( String linkId ){
		// 26 is the shortest well-formed ID: 13 timestamp digits, the X, a 7-character IP part
		// such as 1A1A1A1, and 5 random characters.
		if (linkId == null || linkId.length() < 26){
			return false; 
		}else{
			String creationTime = linkId.substring(0, 13);
			// The IP part runs from after the X up to the last five characters, for example
			// 10A0A0A5 in the createLink example.
			String uploaderIP 	= linkId.substring(14, linkId.length()-5); 	// starts at 14 to skip the X. 
			String security 	= linkId.substring(linkId.length()-5, linkId.length()); 
			
			// Decode the IP address of uploader 
			if (uploaderIP.indexOf('A') > 0){
				String decoded = CommonUtils.replaceAll(uploaderIP, "A", "."); 
				if (CommonUtils.isValidIPAddress(decoded) == false){
					return false; 
				}
			}
			// The first 13 characters must be numeric, matching the millisecond prefix.
			if( CommonUtils.isNumeric(creationTime) == false ){
				return false; 
			}else if ( security.length() != 5 ){
				return false; 
			}
		}
		return true; 
	}
	

}
