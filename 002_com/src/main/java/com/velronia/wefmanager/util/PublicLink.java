/*
 * Holds one shared link: its creator, whether it accepts uploads or serves downloads, when it
 * expires, the notify flag, and the mount point, folder and colon-separated file names it covers.
 * PublicLinkManager sets the package-private fields directly when it creates a link. Each link is
 * written as one pipe-separated line by serialize and rebuilt from such a line by parseLine or
 * parseLegacyLine. The getters turn the stored path and name list into File objects, find a zip in
 * the folder, and resolve the creator's email.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.commons.net.mail.SmtpMailer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeUtility;

/**
 * Represents a public link 
 */

public final class PublicLink {
	/**
	 * Fields are package-private so PublicLinkManager can set them in createLink and read them
	 * when matching, listing and saving links.
	 */
	boolean upload;
	/**
	 * Holds the hashCode of the full-link string given to createLink, not the string itself.
	 */
	int option;
	long expirationTime;
	String linkId; 
	String creator;
	String mountPoint;
	String path;
	/**
	 * A colon-separated list of names relative to path; getFiles and getFileNameList split it on
	 * ':'.
	 */
	String fileNames;
	boolean notify;
	
	/**
	 * @param manager the owning manager; not used
	 */
	public PublicLink( PublicLinkManager manager ){
		
	}
	/**
	 * Serializes the content for storage in a text file. 
	 */
	final String serialize() {
		// Non-ASCII text in the path and file names is turned into MIME encoded-words, and
		// parseLine reverses this with decodeText. If UTF-8 is unsupported, the raw values are
		// kept.
		String encodedPath 		= path;
		String encodedFileName 	= fileNames;
		try {
			encodedPath 		= MimeUtility.encodeText(encodedPath, "UTF-8", null);
			encodedFileName 	= MimeUtility.encodeText(encodedFileName, "UTF-8", null);
		} catch (UnsupportedEncodingException e) { 
			// Do nothing 
		} 
		// Produces ten '|'-separated tokens with the build number first, the layout parseLine
		// expects for builds 1395 and later. For example, a download link with notify off and
		// option 42 gives build|creator|id|false|expiry|0|42|mount|path|names.
		String s = VersionManager.getInstance().getBuildNumber() + "|" + creator + "|" + linkId  + "|" + upload + "|" + expirationTime + "|" + (notify ? "1" : "0") + "|" + option + "|" + mountPoint + "|" + encodedPath + "|" + encodedFileName ; 
		return s; 
	}
	/**
	 * Returns a list of resources based on this Holder object 
	 */
	public final List getFiles( ){
		List ll 		= new ArrayList();
		TokenList tl 	= new TokenList(this.fileNames, ":");
		for (int i=0; i < tl.size(); i++ ){
			// Each name is resolved against path, so "a.txt:b.txt" with path /data/x yields
			// /data/x/a.txt and /data/x/b.txt; the files are not checked for existence.
			ll.add( new File(this.path, tl.getToken(i)) );
		}
		return ll; 
	}
	/**
	 * Returns a reference to the zip file in the folder or null if there are no zip files. 
	 */
	public final File findZipFile(){
		File f = new File( this.path ); 
		File children[] = f.listFiles();
		if (children == null ){ // This means it is inaccessible or not a directory. 
			return null; 
		} 
		// listFiles returns entries in no guaranteed order, so when several matching zips exist,
		// the one returned is whichever is listed first.
		for (File child: children){
			if (child.getName().startsWith(PublicLinkManager.ZIP_FILE_PREFIX) && child.getName().endsWith(".zip")){
				return child; 
			} 
		}
		return null; 
	}
	/**
	 * Returns the email of the creator. Returns an empty string if the creator is no longer known or if the email is not valid. 
	 */
	public final String getCreatorEmail(){
		// A legacy link's creator is "-", and it goes through the same lookup; a failed lookup or
		// an invalid address ends in an empty string.
		UserHolder uh = UserManager.getInstance().fetchUserByLogin( this.creator );
		if (uh == null){
			return ""; 
		}
		String email = uh.getEmail(); 
		if (SmtpMailer.isValidEmail(email) == false){
			return ""; 
		}
		return email; 
	}
	/**
	 * Returns the login of the creator.
	 * @return returns the login of the creator. 
	 */
	public final String getCreator(){
		return this.creator; 
	}
	/**
	 * Returns a list of files in this folder. 
	 */
	public final List getFileNameList(){
		return new TokenList(this.fileNames, ":").getTokens(); 
	}
	/**
	 * Returns the mount point corresponding to this link.
	 */
	public final String getMountPoint( ){
		return this.mountPoint; 
	}
	/**
	 * Returns an integer which represents the option string. 
	 */
	public final int getOption( ){
		return this.option; 
	}
	/**
	 * Returns the path of this link.
	 */
	public final String getPath( ){
		return this.path; 
	}
	/**
	 * Returns true if the parsing was successful and false if not. 
	 * @param tl
	 */
	final boolean parseLine(TokenList tl){
		// Any parse error, such as a missing token or a non-numeric field, falls into the catch
		// and returns false, leaving the object partly filled. loadLinks keeps the object only
		// when true is returned.
		try{
			int buildNumber = Integer.parseInt( tl.getToken(0));
			// The build number in token 0 selects the layout. Below 1366 the line is rejected;
			// below 1392 there is no notify or option token; below 1395 notify is present without
			// option; otherwise the full serialize layout applies.
			if (buildNumber < 1366){
				// These lines are not compatible. 
				LoggingFW.log(40000, this, "Build number less than 1366 encountered in a public link line. Will ignore.");
				return false; 
			}
			int offset 			= 1;
			this.creator 		= tl.getToken(offset++);
			this.linkId 		= tl.getToken(offset++); 
			this.upload			= tl.getToken(offset++).equals("true"); 
			this.expirationTime = Long.parseLong(tl.getToken(offset++));
			if (buildNumber < 1392){
				this.mountPoint 		= tl.getToken(offset++);
				this.path 				= tl.getToken(offset);
				this.fileNames 			= tl.joinFrom( offset );
				this.notify				= false;
			}else if (buildNumber < 1395){
				this.notify				= tl.getToken(offset++).equals("1"); 
				this.mountPoint 		= tl.getToken(offset++);
				this.path 				= tl.getToken(offset);
				this.fileNames 			= tl.joinFrom( offset );
			}else{
				this.notify				= tl.getToken(offset++).equals("1"); 
				this.option				= Integer.parseInt(tl.getToken(offset++)); 
				this.mountPoint 		= tl.getToken(offset++);
				this.path 				= tl.getToken(offset);
				this.fileNames 			= tl.joinFrom( offset );
			}
			// Only this format is MIME-decoded; parseLegacyLine keeps path and names exactly as
			// read.
			this.path 			= MimeUtility.decodeText(path);
			this.fileNames		= MimeUtility.decodeText(fileNames); 
			if (LoggingFW.isDebugEnabled(this)){
				LoggingFW.log(10000, this, "Public link read - Link ID = " + linkId + ", upload = " + this.upload + ", expires on " + CommonUtils.formatDate(this.expirationTime) + ", mounting point = " + this.mountPoint + ", path = " + this.path + ", fileNames = " + this.fileNames); 
			}
			return true; 
		}catch(Exception e){
			return false; 
		}
	}
	/**
	 * Returns true if parsing was successful and false if not. 
	 * @param tl
	 */
	final boolean parseLegacyLine(TokenList tl){
		// Legacy lines carry no build number or creator. Link ID, upload flag, expiry and mount
		// point occupy tokens 0 to 3, and notify and option stay at their defaults of false and 0.
		try{
			this.linkId 		= tl.getToken(0); 
			this.upload			= tl.getToken(1).equals("true"); 
			this.expirationTime = Long.parseLong(tl.getToken(2));
			this.mountPoint 	= tl.getToken(3);
			this.path 			= tl.getToken(4);
			this.fileNames 		= tl.joinFrom( 4 );
			this.creator		= "-";  // A "-" because we do not know who the creator was. 
			if (LoggingFW.isDebugEnabled(this)){
				LoggingFW.log(10000, this, "Public link read - Link ID = " + linkId + ", upload = " + this.upload + ", expires on " + CommonUtils.formatDate(this.expirationTime) + ", mounting point = " + this.mountPoint + ", path = " + this.path + ", fileNames = " + this.fileNames); 
			}
			return true; 
		}catch(Exception e){
			return false; 
		}
	}
	
	/**
	 * Checks if upload should trigger an email. 
	 */
	public final boolean isNotify(){
		return this.notify; 
	}
	/**
	 * Returns true if the request is for upload and false if the request is for a download.
	 */
	public final boolean isUpload(){
		return this.upload; 
	}
}
