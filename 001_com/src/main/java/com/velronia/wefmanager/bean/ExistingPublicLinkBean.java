/*
 * Describes an existing public link for display. Setters take raw values, and the getters turn
 * them into display text and HTML: formatted dates, link type, reach, and anchors for internet,
 * local network and removal. Nothing is validated. Unset flags default to false, which shows as
 * Download and Local network.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.CommonUtils;

public class ExistingPublicLinkBean {

	private String linkId;
	
	private String creator;
	/**
	 * Milliseconds, formatted by CommonUtils.formatDate only when read.
	 */
	private long creationDate;
	private String internetAnchor;
	private String localAnchor;
	private boolean upload, internet, notify;
	
	private long expirationDate;
	
	public ExistingPublicLinkBean() {
		
	}

	public String getAccessibleFrom() {
		if( this.internet)
			return "Internet";
		else
			return "Local network";
	}

	public String getCreationDate() {
		return CommonUtils.formatDate( this.creationDate);
	}

	public String getCreator() {
		return creator;
	}
	
	public String getExpirationDate() {
		String date = "";
		// 9999999999999 ms marks a link with no expiry. Any other value, including 0 when unset,
		// is formatted as a date.
		if (this.expirationDate == 9999999999999L) {
			date = "Never"; // The link "never" expires
		} else {
			date = CommonUtils.formatDate(this.expirationDate);
		}
		return date;
	}
	
	public String getInternetAnchor() {
		// The stored URL goes into the href unescaped, and an unset value gives href="null".
		return "<a href=\"" + this.internetAnchor + "\" " +
						"title='Use this link if the user will be accessing the resource from the Internet'>" +
						"For Internet" +
						"</a>";
	}
	
	
	public String getLinkId() {
		return linkId;
	}

	public String getLinkType() {
		if( this.upload) 
			return "Upload";
		else
			return "Download";
	}
	
	public String getLocalAnchor() {
		// Same form as the internet anchor, with the local URL and the local network wording.
		return "<a href=\"" + this.localAnchor + "\" " +
						"title='Use this link if someone on your local network will be accessing this resource'>" +
						"For local network" +
						"</a>";
	}
	
	public String getRemoveAnchor() {
		// The link id is appended to the removal query without encoding. The confirm dialog in
		// onclick lets the browser cancel the request before it is sent.
		return "<a href=\"app?operation=viewpl&st=removeLink&id=" + this.linkId + "\" " +
				"onclick=\"javascript:return confirm('This will permanantly remove this link. Are you sure?')\" " +
				"title=\"Click here to remove this link\" >" +
				"Remove" +
				"</a>";
	}
	
	public boolean isNotify() {
		return notify;
	}

	public boolean isUpload() {
		return upload;
	}
	
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}
	
	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}
	
	public void setInternet(boolean internet) {
		this.internet = internet;
	}

	public void setInternetAnchor(String internetAnchor) {
		this.internetAnchor = internetAnchor;
	}
	
	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

	public void setLocalAnchor(String localAnchor) {
		this.localAnchor = localAnchor;
	}
	
	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public void setUpload(boolean upload) {
		this.upload = upload;
	}
}
