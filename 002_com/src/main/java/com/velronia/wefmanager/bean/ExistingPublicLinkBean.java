/*
 * View bean for one existing public share link: it stores the raw link data and turns it into
 * display strings and ready-made HTML anchors for a listing page.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.CommonUtils;

public class ExistingPublicLinkBean {
	private long creationDate;
	private long expirationDate;
	private String creator;
	private boolean internet;
	private String internetAnchor;
	/** Link ID, also used to create a "remove link". **/
	private String linkId; 
	private boolean notify;
	private String localAnchor;
	private boolean upload;
	
	public String getAccessibleFrom(){
		if( internet) return "Internet";
		else return "Local network";
	}
	public String getCreationDate() {
		return CommonUtils.formatDate(creationDate);
	}
	
	/**
	 * Same stored value as getCreationDate but formatted with the time of day.
	 */
	public String getCreationDateWithTime(){
		return CommonUtils.formatDateTime(creationDate);
	}
	
	public String getCreator() {
		return creator;
	}
	
	public String getExpirationDate() {
		// The value 9999999999999L marks a link that does not expire and prints Never; any other
		// value is formatted as a date.
		return expirationDate==9999999999999L?"Never":CommonUtils.formatDate(expirationDate);
	}
	
	public String getExpirationDateWithTime() {
		return expirationDate==9999999999999L?"Never":CommonUtils.formatDateTime(expirationDate);
	}
	
	public String getInternetAnchor() {
		// The stored URL goes into href as given; the link text and tooltip are fixed.
		return "<a href=\"" + this.internetAnchor + "\" title='Use this link if the user will be accessing the resource from the Internet'>For Internet" + "</a>";
	}
	
	
	public String getLinkId() {
		return linkId;
	}

	public String getLinkType() {
		// upload true labels the link Upload, false labels it Download.
		if( upload == true) return "Upload"; else return "Download";
	}

	public String getLocalAnchor() {
		return "<a href=\"" + this.localAnchor + "\" title='Use this link if someone on your local network will be accessing this resource'>For local network" + "</a>";
	}
	
	/** Returns an Anchor tag which can be clicked to remove the Public Link **/
	public String getRemoveAnchor(){
		// linkId is placed unencoded in the query string of the viewpl removeLink request, and the
		// browser asks for confirmation before following it.
		return "<a href=\"app?operation=viewpl&st=removeLink&id=" + linkId + "\" onclick=\"javascript:return confirm('This will permanantly remove this link. Are you sure?')\" title=\"Click here to remove this link\" >Remove</a>";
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
	/**
	 * Stores the given guid as the link ID that getRemoveAnchor embeds.
	 */
	public void setLinkId(String guid) {
		this.linkId = guid;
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
