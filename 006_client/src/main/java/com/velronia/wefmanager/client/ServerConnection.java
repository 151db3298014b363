/*
 * Holds a server's base URL, credentials and an options record, and builds request URLs from them.
 * Both builders start from getAppUrl(true) and add a query naming the operation.
 * normalizeSeparators gives paths forward slashes on Windows before they are encoded.
 */
package com.velronia.wefmanager.client;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import com.velronia.utils.MiscUtils;
import com.velronia.utils.OsDetector;

/**
 *
 * Represents a connection with a server. 
 * 
 * Holds static information about a connection to a server, including
 * the server URL, user name, password, options ...
 * 
 *
 */
public class ServerConnection {

	private URL baseUrl; 
	private String user;
	private String password;
	/**
	 * Created eagerly, so getOptions never returns null.
	 */
	private ItemInfo options = new ItemInfo();
	
	public ServerConnection() {
	}

	public final String buildDownloadUrl( String dir, String bookmarkPath, String relativePath) {

		// One leading slash is dropped. For example, dir "d", bookmarkPath "/docs" and
		// relativePath "a.txt" give an fn built from d, "$", docs, "/" and a.txt, with each part
		// encoded separately.
		if( bookmarkPath != null && bookmarkPath.startsWith( "/")) {
			bookmarkPath = bookmarkPath.substring( 1);
		}

		String relativeDir = normalizeSeparators( bookmarkPath);
		String relativeFile = normalizeSeparators( relativePath);

		String file = MiscUtils.urlEncode( dir, "UTF-8") + "$" + MiscUtils.urlEncode( relativeDir, "UTF-8") + "/" + MiscUtils.urlEncode( relativeFile, "UTF-8");
		String fullUrl = getAppUrl(true) + "?" + "operation=wsdn" + "&fn=" + file;
		
		return fullUrl;
	}

	
	/**
	 * Builds the URL for the ws operation.
	 */
	public final String buildWsUrl( String bookmarkPath) {
			
		try {
			
			// URLEncoder rejects null, so bookmarkPath, user and password must all be set. The
			// catch branch builds the same URL without encoding.
			bookmarkPath = URLEncoder.encode( bookmarkPath, "UTF-8") + "$"; // Relative path
			
	   		String fullUrl = getAppUrl(true) + "?" + "operation=ws" + "&s=11" + "&u=" + URLEncoder.encode( user, "UTF-8") + "&p=" + URLEncoder.encode( password, "UTF-8") + "&fn=" + bookmarkPath;

	   		return fullUrl;

		} catch( UnsupportedEncodingException e1) {
			bookmarkPath += "$"; // Relative path
			
	   		String fullUrl = getAppUrl(true) + "?" + "operation=ws" + "&s=11" + "&u=" + user + "&p=" + password + "&fn=" + bookmarkPath;

	   		return fullUrl;
		}
	}
	
	
	/**
	 * Replaces backslashes with forward slashes when OsDetector.isWindows() is true.
	 */
	public final static String normalizeSeparators( String s) {
		// On other systems s is returned unchanged. On Windows s must be non-null, and "a\b"
		// becomes "a/b".
		if( !OsDetector.isWindows()) {
			return s;
		}
		StringBuffer sb = new StringBuffer();
		char c[] = s.toCharArray();
		for( int i=0; i<c.length; i++) {
			if( c[i] == '\\') {
				sb.append( '/');
			} else {
				sb.append( c[i]);
			}
		}
		return sb.toString();
	}
	
	public final ItemInfo getOptions() {
		return options;
	}

	public final URL getBaseUrl() {
		return baseUrl;
	}

	public final String getAppUrl( boolean b) {
		// A missing base URL gives an empty string, and b false returns the base as it is.
		// Otherwise a base ending in "/srv" gains "/app", one ending in "/" gains "app", and one
		// already ending in "app" is kept.
		if( baseUrl == null) {
			return "";
		}
		String url = baseUrl.toString();
		if( !b) {
			return url;
		}
		if( url.endsWith( "app")) {
			return url;
		}
		if( url.endsWith( "/")) {
			return url + "app";
		}
		return url + "/app";
	}

	public final String getUser() {
		return user;
	}

	public final String getPassword() {
		return password;
	}
	
	public final void setBaseUrl( URL string) {
		this.baseUrl = string;
	}

	public final void setUser( String string) {
		this.user = string;
	}

	public final void setPassword( String string) {
		this.password = string;
	}
	
}
