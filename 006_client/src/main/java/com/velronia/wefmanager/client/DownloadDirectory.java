/*
 * Resolves the default download directory once and keeps it in a single shared instance.
 * getDownloadDir tries the candidates in order and caches the first match, so later calls return
 * the same File even if the filesystem changes. setDownloadDir replaces the cached value and
 * ignores null.
 */
package com.velronia.wefmanager.client;

import java.io.File;

/**
 *  The following class provides access to the default download directory.
 * 
 * Usage:
 *
 *   File downloadDir = DownloadDirectory.getInstance().getDownloadDir();
 *   
 * The value will be initialized based on the following rules
 * 
 * -- If defined, the system property synaman.default.dnload.path
 * -- User's download directory, if a similarly named directory exists.
 * -- User's desktop, if a similarly named directory exists.
 * -- System's default temp directory as given by java.io.tmpdir
 *
 *
 */
public final class DownloadDirectory {

	/**
	 * Created lazily by getInstance on the first call; every later call returns this same object.
	 */
	private static DownloadDirectory instance = null;
	private File downloadDir = null;
	
	// Private constructor
	private DownloadDirectory() {
	}
	
	public final static DownloadDirectory getInstance() {
		if( instance == null) {
			instance = new DownloadDirectory();
		}
		return instance;
	}
	
	
	public final File getDownloadDir() {

		// A cached result ends the search early, so a Downloads folder created after Desktop was
		// chosen is never picked up.
		if( downloadDir != null) {
			return downloadDir;
		}
		
		String userHome = System.getProperty( "user.home", ""); 

		// If specified, use the system property synaman.default.dnload.path
		String downloadDirProp = System.getProperty( "synaman.default.dnload.path", "");
		if( downloadDirProp != null && downloadDirProp.length() > 0) {
			this.downloadDir = new File( downloadDirProp);
			return downloadDir;
		}

		// User's download directory, if a similarly named directory exists.
		File f = new File( userHome, "Downloads"); 
		// Only existence is checked. For example, with no property set, no Downloads folder and an
		// existing Download folder under user.home, the second check returns Download.
		if( f.exists()) {
			this.downloadDir = f;
			return f;
		}
		f = new File( userHome, "Download"); 
		if( f.exists()) {
			this.downloadDir = f;
			return f;
		}

		// User's desktop, if a similarly named directory exists.
		f = new File( userHome, "Desktop");
		if( f.exists()) {
			this.downloadDir = f;
			return f;
		}
		
		// System's default temp directory.
		f = new File( System.getProperty( "java.io.tmpdir", ""));
		this.downloadDir = f;
		return f;		
	}
		
	public final void setDownloadDir( File f) {
		if( f == null) {
			return;
		}
		this.downloadDir = f;
	}
	
}
