/*
 * Builds the name, formatted size and relative download URL shown for one file or folder reached
 * through a public link. The constructor looks up the mounting point for the link owner and strips
 * that folder's path from the file's absolute path. It then encodes the remainder into the query
 * string. Folders instead get a zip download request keyed by their ordinal. The setters let
 * callers override the computed values afterwards.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommonUtils;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

public class PublicDownloadBean {

	private String fileName, fileSize, anchor;
	private boolean folder;
	
	public PublicDownloadBean( HttpServletRequest request, File file, String mp, int folderOrdinal, String pubLinkOwnerId) throws InvalidInputException {
		// A null result means mp does not name a folder of this owner, and the bean is never
		// built.
		FolderHolder fh = UserManager.getInstance().fetchFolderByPk( mp, pubLinkOwnerId);
		if( fh == null)
			throw new InvalidInputException( "Mounting point is invalid");
		
		String filePath = file.getAbsolutePath();
		this.fileName = file.getName();
		this.fileSize = CommonUtils.formatSize( file.length());
		this.folder = file.isDirectory();
		// Expects the file to lie under the mount folder. With mount /data/share and file
		// /data/share/docs/a b.txt, the remainder is /docs/a b.txt.
		String localFileSystemFilePath = filePath.substring( fh.getPath().length());
				
		String encodedLocalFileSystemFilePath = encodeUrlParam( localFileSystemFilePath);
		
		/*
		 * For file, st=dn / For folder, st=dnf
		 */
		if( this.folder) {						
			// Folders are downloaded as a zip file
			this.anchor = "app?operation=pubopp&st=dnf&path=" + encodeUrlParam("temp") + "&fon=" + folderOrdinal + "&fn=" + encodeUrlParam( fileName + ".zip");
		} else {			
			// mp is appended unencoded before the encoded remainder, so mp "m1" with /docs/a b.txt
			// gives fn=m1/docs/a+b.txt.
			this.anchor = "app?operation=pubopp&st=dn&fn=" + mp + encodedLocalFileSystemFilePath;
		}
	}

	/**	
	 * Replaces spaces with '+' and '&' with "%26".
	 * 
	 * @param str the string to encode
	 * @return the encoded string, or str itself when it is null or empty
	 */
	private static String encodeUrlParam( String str) {		
		
		if( str == null || str.length() == 0)
			return str;

		// Only '&' lengthens the output, by two characters each. The buffer grows past the extra
		// ten when needed.
		StringBuffer encodedString = new StringBuffer( str.length() + 10); // 10 space is to hold the extra space added during encoding
		
		char[] c_array = str.toCharArray();
	
		for (int i = 0; i < c_array.length; i++) {
			
			// Only space and '&' change. Every other character, including '+', '%', '?' and '#',
			// passes through as is, so "a&b c" becomes "a%26b+c".
			switch( c_array[ i]) {
				case ' ':
					encodedString.append('+');		// Convert space to plus
					break;

				case '&':
					encodedString.append( "%26"); // Convert ampersand to %26
					break;
				default:
					encodedString.append( c_array[ i]);
					break;
			}		
		}
		
		return encodedString.toString();		
	}
	
	public String getAnchor() {
		return anchor;
	}
	
	public String getAnchorTag() {
		return "<a href=\"" + this.anchor + "\">" + this.fileName + "</a>";
	}
	
	public String getFileName() {
		return fileName;
	}

	public String getFileSize() {
		
		// Folders report the word Folder instead of their byte length.
		if( this.folder)
			return "Folder";
		else
			return this.fileSize;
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
