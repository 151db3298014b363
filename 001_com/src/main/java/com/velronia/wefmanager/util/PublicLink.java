/*
 * Holds one public link: its ID, target folder and file names, expiry time, creator and notify
 * flag, all kept in package-private fields that PublicLinkManager sets directly. A link is filled
 * either by one of the two parse methods from a pipe-separated TokenParser, or field by field when
 * it is first created. Accessors expose the stored data, and turn the colon-joined file names into
 * a list of names or of File objects under the link's path.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.net.mail.MailSender;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.TokenParser;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PublicLink {
	String linkId;
	String mountPoint;
	String path;
	boolean upload;
	String fileNames;
	long expiration;
	String creator;
	boolean notify;
	
	public PublicLink (PublicLinkManager manager) {
	}
	
	/**
	 * Reads the older layout: 0 link ID, 1 upload flag, 2 expiry in milliseconds, 3 mount point, 4
	 * path, with file names joined from token 4 on. There is no creator field, so "-" is stored.
	 * Any exception, such as a non-numeric expiry or a missing token, makes it return false, and
	 * the caller then drops the line.
	 */
	final boolean parseLegacyRecord (TokenParser tp) {
		
		try {
			this.linkId = tp.get(0);
	        // Only the exact text "true" sets upload; any other value, including "TRUE", gives
	        // false.
	        this.upload = tp.get (1).equals ("true");
	        this.expiration = Long.parseLong (tp.get(2));
			this.mountPoint = tp.get (3);
			this.path = tp.get (4);
			this.fileNames = tp.joinFrom (4);
			this.creator = "-";
			
			if (LoggingFW.isDebugEnabled (this)) {
				LoggingFW.log (10000, this,
						"Public link read - Link ID = " + this.linkId + ", upload = " + this.upload + ", expires on " + CommonUtils.formatDate (this.expiration)
						+ ", mounting point = " + this.mountPoint + ", path = " + this.path + ", fileNames = " + this.fileNames);
			}
			
		} catch (Exception ex) {
			return false;
		}

		return true;
	}
	
	/**
	 * Reads the versioned layout, which starts with a build number and then creator, link ID,
	 * upload flag and expiry. It returns false, and the line is dropped, for a build number below
	 * 1366 or for any parse exception.
	 */
	final boolean parseCurrentRecord (TokenParser tp) {

		try {
			int buildNumber = Integer.parseInt (tp.get(0));
			if (buildNumber < 1366) {
				LoggingFW.log (40000, this, "Build number less than 1366 encountered in a public link line. Will ignore.");
				return false;
			}
			
			this.creator = tp.get(1);
			this.linkId = tp.get(2);
	        this.upload = tp.get (3).equals ("true");
	        this.expiration = Long.parseLong (tp.get(4));
	        // Records written below build 1392 have no notify field, so mount point, path and file
	        // names sit one token earlier (5, 6, 6+) and notify is forced off.
	        if (buildNumber < 1392) {
				this.mountPoint = tp.get (5);
				this.path = tp.get (6);
				this.fileNames = tp.joinFrom (6);
	        	notify = false;
	        	
	        } else {
	        	// The notify field is written as "1" or "0" by saveLinks; any value other than "1"
	        	// reads as false.
	        	this.notify = tp.get(5).equals("1");
				this.mountPoint = tp.get (6);
				this.path = tp.get (7);
				this.fileNames = tp.joinFrom (7);
	        }

			if (LoggingFW.isDebugEnabled (this)) {
				LoggingFW.log (10000, this,
						"Public link read - Link ID = " + this.linkId + ", upload = " + this.upload + ", expires on " + CommonUtils.formatDate (this.expiration)
						+ ", mounting point = " + this.mountPoint + ", path = " + this.path + ", fileNames = " + this.fileNames);
			}
			
		} catch (Exception ex) {
			return false;
		}
		return true;
	}
	
	
	public final List getFiles () {
		List list = new ArrayList ();
		// File names are stored joined by ":"; each one is resolved under the link's path, so
		// "a.txt:b.txt" with path "/data" gives /data/a.txt and /data/b.txt.
		TokenParser tp = new TokenParser (this.fileNames, ":");
		
		for (int i=0; i < tp.count (); i++) {
			list.add (new File (this.path, tp.get(i)));
		}
		return list;
	}

	public final String getCreator() {
		return creator;
	}
	
	public final String getCreatorEmail () {
		// Returns an empty string rather than null when the creator login matches no user or the
		// stored address fails MailSender validation.
		UserHolder uh = UserManager.getInstance().fetchUserByLogin (this.creator);
		if (uh == null) {
			return "";
		}
		String email = uh.getEmail ();
		if (MailSender.isValidEmail (email)) {
			return email;
		}		
		return "";
	}
	
	/*
	 * Returns the file names of this link.
	 */
	public final List getFileNames () {
		TokenParser tp = new TokenParser (this.fileNames, ":");
		return tp.asList (); 
	}

	public final String getMountPoint() {
		return mountPoint;
	}
	
	public final String getPath() {
		return path;
	}
	
	public final boolean isUpload() {
		return upload;
	}

	public final boolean isNotify() {
		return notify;
	}
	
}
