/*
 * Display bean for one trigger rule: it holds the user, folder and file-name criteria plus an
 * executable and an expiry, and renders the criteria as three HTML lines.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.CommonUtils;

public class TriggerBean {
	private String executablePath;
	private long expirationDate;
	private String fileName;
	private String friendlyName;
	private String path; 
	private String triggerTypeString;
	private String userLogin;
	
	public String getCriteria(){
		StringBuffer sb = new StringBuffer();
		// A null, blank or $ANY_USER$ login, compared ignoring case, shows Any user; any other
		// value is inserted without escaping.
		if( userLogin ==null || userLogin.trim().length() == 0 || userLogin.equalsIgnoreCase("$ANY_USER$"))
			sb.append("<b>User ID:</b> Any user");
		else 
			sb.append("<b>User ID:</b> " + userLogin);
		sb.append("<br>");
		
		// The folder and file-name lines follow the same rule with $ANY_PATH$ and $ANY_FILE_NAME$;
		// path null and fileName *.txt render Any folder and *.txt.
		if( path==null || path.trim().length() == 0 || path.equalsIgnoreCase("$ANY_PATH$"))
			sb.append("<b>Folder:</b> Any folder");
		else
			sb.append("<b>Folder:</b> " + this.path);
		sb.append("<br>");

		if( fileName==null || fileName.trim().length() == 0 || fileName.equalsIgnoreCase("$ANY_FILE_NAME$"))
			sb.append("<b>File name:</b> Any file");
		else 
			sb.append("<b>File name:</b> " + this.fileName);
		// No br follows the file-name line.
		return sb.toString();
	}
	
	public String getExecutablePath() {
		return executablePath;
	}
	public long getExpirationDate() {
		return expirationDate;
	}

	public String getExpirationDateString(){
		// Zero or a negative value means the trigger never expires.
		if( this.expirationDate <= 0) return "Never";
		return CommonUtils.formatDateTime(expirationDate);
	}
	
	public String getFileName() {
		return fileName;
	}

	public String getFriendlyName() {
		return friendlyName;
	}
	
	public String getPath() {
		return path;
	}

	public String getTriggerTypeString() {
		return triggerTypeString;
	}

	public String getUserLogin() {
		return userLogin;
	}

	public void setExecutablePath(String executablePath) {
		this.executablePath = executablePath;
	}

	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public void setTriggerTypeString(String triggerTypeString) {
		this.triggerTypeString = triggerTypeString;
	}
	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}
}
