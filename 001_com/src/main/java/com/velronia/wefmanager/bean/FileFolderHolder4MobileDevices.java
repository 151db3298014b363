/*
 * Holds one file or folder entry for the mobile listing, with the entry's icon chosen only when it
 * is asked for.
 */
package com.velronia.wefmanager.bean;

import com.velronia.wefmanager.fileops.FileManagerServer;

import java.io.File;

public class FileFolderHolder4MobileDevices {		
	
	private String name, path, imageSrc;
	private boolean file;
	
	public String getImageSrc() {
		
		// For files, FileManagerServer picks the icon from the name alone; folders always get
		// images/folder.gif. The result is recomputed and stored in imageSrc on every call.
		if( this.file) {			
			FileManagerServer imagePathResolver = new FileManagerServer();
			this.imageSrc = imagePathResolver.getImagePath( new File( this.name));
		} else
			this.imageSrc = "images/folder.gif";
		
		return this.imageSrc;
	}

	public String getName() {
		return name;
	}
	public String getPath() {
		return path;
	}
	public boolean isFile() {
		return file;
	}		
	
	public void setFile(boolean file) {
		this.file = file;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPath(String path) {
		this.path = path;
	}
}
