/*
 * Serializable holder for the settings the server sends to the file manager page: addresses, a
 * window title, texts for the user, feature switches and two int values. Every field is written
 * through its own setter, and allowPublicLinks is the one value with a getter in this class.
 * Fields never set keep the Java defaults: null strings, false switches and zero ints.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

/**
 * Settings the file manager page receives from the server.
 */
public class ConfigParamHolder implements Serializable {
	/**
	 * Addresses and the window title for the page, stored exactly as the server sets them.
	 */
	private String uploadUrl, downloadUrl, previewUrl, windowTitle;
	/**
	 * Default subject lines for download and upload, kept separately so each direction can have
	 * its own.
	 */
	private String defaultSubjectDownload, defaultSubjectUpload;
	/**
	 * Texts shown to the user; uploadMessageWhenDndNotSupported is held next to uploadMessage so
	 * both can be sent at once.
	 */
	private String uploadMessage, uploadMessageWhenDndNotSupported, usageTip;
	/**
	 * Feature switches; each stays false unless its setter turns it on.
	 */
	private boolean allowFileNote, allowVersioning, allowDragDropUpload, professional, allowPublicLinks;
	/**
	 * Both kept as plain int values with no range check here; zero until set.
	 */
	private int pubLinkExpIndex, trialPeriodOver;

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}
	public void setWindowTitle(String windowTitle) {
		this.windowTitle = windowTitle;
	}
	public void setDefaultSubjectDownload(String defaultSubjectDownload) {
		this.defaultSubjectDownload = defaultSubjectDownload;
	}
	public void setDefaultSubjectUpload(String defaultSubjectUpload) {
		this.defaultSubjectUpload = defaultSubjectUpload;
	}
	public void setUploadMessage(String uploadMessage) {
		this.uploadMessage = uploadMessage;
	}
	public void setUploadMessageWhenDndNotSupported(String uploadMessageWhenDndNotSupported) {
		this.uploadMessageWhenDndNotSupported = uploadMessageWhenDndNotSupported;
	}
	public void setUsageTip(String usageTip) {
		this.usageTip = usageTip;
	}
	public void setAllowFileNote(boolean allowFileNote) {
		this.allowFileNote = allowFileNote;
	}
	public void setAllowVersioning(boolean allowVersioning) {
		this.allowVersioning = allowVersioning;
	}
	public void setAllowDragDropUpload(boolean allowDragDropUpload) {
		this.allowDragDropUpload = allowDragDropUpload;
	}
	public void setProfessional(boolean professional) {
		this.professional = professional;
	}
	/**
	 * The only getter in this class; the other settings have setters only.
	 */
	public boolean isAllowPublicLinks() {
		return allowPublicLinks;
	}
	public void setAllowPublicLinks(boolean allowPublicLinks) {
		this.allowPublicLinks = allowPublicLinks;
	}
	public void setPubLinkExpIndex(int pubLinkExpIndex) {
		this.pubLinkExpIndex = pubLinkExpIndex;
	}
	public void setTrialPeriodOver(int trialPeriodOver) {
		this.trialPeriodOver = trialPeriodOver;
	}
}
