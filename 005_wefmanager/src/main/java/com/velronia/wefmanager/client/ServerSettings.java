/*
 * Holds one server's connection parameters (URL, user ID, password, remember flag and a session
 * ItemInfo) and builds request URLs from them. getBaseUrl provides the common prefix and can add
 * an "app" segment; buildWsUrl and buildWsdnUrl append query strings to it, and normalizePath
 * turns Windows backslashes into slashes first.
 */
package com.velronia.wefmanager.client;

import com.velronia.utils.MiscUtils;
import com.velronia.utils.OsDetector;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public class ServerSettings {
	
	private boolean remember;

	private URL serverUrl;

	private String userId;
	private String password;

	private ItemInfo session = new ItemInfo();
	
	public final String buildWsdnUrl(String contentRoot, String wsName, String path) {
		
		String value1 = wsName;
		if (value1 != null) {			
			if (value1.startsWith("/")) {
				value1 = value1.substring(1);
			}
		}
		value1 = normalizePath(value1);
		
		String value2 = normalizePath(path);
		StringBuilder encodedWsdn = new StringBuilder();
		encodedWsdn.append(MiscUtils.urlEncode(contentRoot, "UTF-8"));		
		encodedWsdn.append("$");
		encodedWsdn.append(MiscUtils.urlEncode(value1, "UTF-8"));		
		encodedWsdn.append("/");
		encodedWsdn.append(MiscUtils.urlEncode(value2, "UTF-8"));		
		return getBaseUrl(true) + "?operation=wsdn&fn=" + encodedWsdn.toString();
	}

	public final boolean isRemember() {
		return remember;
	}

	public final void setRemember(boolean remember) {
		this.remember = remember;
	}
	
	/**
	 * Both user ID and password travel in the query string; the file name is encoded and followed
	 * by an unencoded "$".
	 */
	public final String buildWsUrl(String filename) {
		String encName;
		try {
			encName = URLEncoder.encode(filename, "UTF-8") + "$";
			return getBaseUrl(true) + "?operation=ws&s=11"
					+ "&u="
					+ URLEncoder.encode(userId, "UTF-8")
					+ "&p="
					+ URLEncoder.encode(password, "UTF-8")
					+ "&fn=" + encName;
		} catch (UnsupportedEncodingException e) {
			// if encoding fails, the file name and password are used unencoded
			encName = filename + "$";
			return getBaseUrl(true) + "?operation=ws&s=11"
			+ "&u="
			+ userId
			+ "&p="
			+ password
			+ "&fn=" + encName;
		}
	}

	/**
	 * Off Windows the input is returned unchanged, null included; on Windows "a\b\c" becomes
	 * "a/b/c", and a null argument throws there.
	 */
	public static String normalizePath(String filename) {
		int i;
		StringBuffer sb;
		
		if (OsDetector.isWindows() == false) {
			return filename;
		}
		
		sb = new StringBuffer();
		char[] ch = filename.toCharArray();
		for (i = 0; i < ch.length; i++) {
			if (ch[i] == '\\') {
				sb.append('/');
			} else {
				sb.append(ch[i]);
			}
		}
		return sb.toString();		
	}

	public final ItemInfo getSession() {
		return session;
	}

	public final URL getServerUrl() {
		return serverUrl;
	}

	public final String getBaseUrl(boolean appendApp) {
		if (serverUrl == null) {
			return "";
		}
		
		String value = serverUrl.toString();
		
		if (appendApp == false) {
			return value;
		}
		
		if (value.endsWith("app")) {
			return value;
		} else if (value.endsWith("/")) {
			return value + "app";					
		} else {
			return value + "/app";
		}
	}

	public final String getUserId() {
		return userId;
	}
	public final String getPassword() {
		return password;
	}

	public final void setServerUrl(URL serverUrl) {
		this.serverUrl = serverUrl;
	}

	public final void setUserId(String userId) {
		this.userId = userId;
	}

	public final void setPassword(String password) {
		this.password = password;
	}
	
}
