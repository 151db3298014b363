/*
 * Describes one file or folder inside a published share for a download listing, computing its
 * name, size, date and download link at construction. Folders link to a zip download by name;
 * files link by an encoded path rooted at the share's public key.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.utils.Base64Codec;
import com.velronia.commons.util.CommonUtils;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

public class PublicDownloadBean {
	private String anchor;
	private String fileName;
	private String fileSize;
	private long lastModified;
	private boolean folder;
	
	/**
	 * Builds an anchor for the passed in file
	 * @param subFolder The file or folder to be linked
	 * @throws InvalidInputException if the mounting point cannot be found
	 */
	public PublicDownloadBean(HttpServletRequest req, File subFolder, String pubKey, int fon, String sharedName) throws InvalidInputException {
		// The share must resolve from pubKey and sharedName, otherwise construction fails before
		// anything is read from disk.
		FolderHolder holder = UserManager.getInstance().fetchFolderByPk(pubKey, sharedName);
		if( holder == null)
			throw new InvalidInputException("Mounting point is invalid");
		
		File toDownload = subFolder;
		this.fileName = toDownload.getName();
		this.fileSize = CommonUtils.formatSize(toDownload.length());
		this.folder = subFolder.isDirectory();
		this.lastModified = subFolder.lastModified();
		
		if( this.folder == true){
			String enc = fileName==null||fileName.length()==0?fileName:StringEscapeUtils.escapeHtml(fileName);
			// Folder links carry fon and the HTML-escaped name with .zip appended; an empty name
			// passes through unchanged.
			this.anchor = "app?operation=pubopp&st=dnf&path=temp&fon=" + fon+ "&fn=" + enc + ".zip";
		} else {
			String enc = toDownload.getAbsolutePath();
			enc = pubKey + enc.substring( holder.getPath().length()); // Replace by the published name
			enc = new String(Base64Codec.encode(enc.getBytes(Charset.forName("UTF-8")))); // Base64 encode the UTF-8 bytes
			
			try {
				// Base64 output can contain plus, slash and equals, which URL encoding turns into
				// percent escapes so the fn parameter survives the query string.
				enc = URLEncoder.encode(enc, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Should never happen
			}
			this.anchor = "app?operation=pubopp&st=dn&bs64=true&fn=" + enc;
		}
	}

	public String getAnchor() {
		return anchor;
	}
	
	public String getAnchorTag(){
		String a = "<a href=\"" + this.anchor + "\">" + StringEscapeUtils.escapeHtml(fileName) + "</a>";
		return a;
	}
	
	public String getFileDate() {
		return CommonUtils.formatDateTime(this.lastModified);
	}

	public String getFileName(boolean asHtml){
		return asHtml?StringEscapeUtils.escapeHtml(fileName):fileName;
	}
	
	public String getFileSize() {
		// Folders always report Folder even though a size was computed for them at construction.
		if( folder)
			return "Folder";
		else 
			return fileSize;
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}
	
	
	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}
}
