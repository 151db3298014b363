/*
 * Plain holder of an email address and two flags saying whether that address is notified of
 * downloads and of uploads, with no validation.
 */
package com.velronia.wefmanager.bean;

public class NotificationBean {

	private String email;
	private boolean download, upload;
	
	public String getEmail() {
		return email;
	}	

	public boolean isDownload() {
		return download;
	}

	public boolean isUpload() {
		return upload;
	}
	public void setDownload(boolean download) {
		this.download = download;
	}
	public void setEmail(String email) {
		this.email = email;
	}

	public void setUpload(boolean upload) {
		this.upload = upload;
	}
	
}
