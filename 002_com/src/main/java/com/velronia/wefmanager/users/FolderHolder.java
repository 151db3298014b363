package com.velronia.wefmanager.users;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**----------------------------------------------------------------------------
 * 
 *	Container for a shared folder. A shared folder represents a folder on the server that is shared by some one. 
 *
 */
public class FolderHolder { 

	private String pkName;				/* Null until assigned; falls back to sharedName when read 
												   through getPkNameNeverNull */
	private String sharedName; 			// Name of the folder as appears on the UI screen
	private String path;				// Physical path of the folder on the server
	private boolean publicRead;			/* If true, then everyone can see and read the folder and its content, no matter 
												   who the user is and no matter if the user is anonymous */
	private boolean publicWrite;		/* If true, then everyone can see, read and manipulate files into the folder, no matter
												   who the user is and no matter if the user is anonymous */	
	private long createdOn;
	/**
	 * Returned as is by getNotifications, so callers change this list directly.
	 */
	private List notifications = new ArrayList(); 
	
	
	public FolderHolder(){
		// createdOn stays 0, and names and path stay null, until set.
		this.publicRead = false;
		this.publicWrite = false;
	}

	public FolderHolder(String fName, String path, boolean publicRead, boolean publicWrite){
		this.sharedName = fName;
		this.path = path;
		this.publicRead=publicRead;
		this.publicWrite=publicWrite;
		this.createdOn = System.currentTimeMillis();
	}
	
	
	public boolean equals(Object o){
		if ( o instanceof FolderHolder ){
			// Equality is by primary key name, falling back to the shared name. The call may
			// assign pkName on both objects. If both names are null it throws.
			return (this.getPkNameNeverNull().equals( ((FolderHolder)o).getPkNameNeverNull()));
		}else{
			return false;
		}
	}

	
	public long getCreatedOn() {
		return createdOn;
	}

	/**----------------------------------------------------------------------
	 * Returns the list of notifications assigned to this shared folder.
	 *
	 * @return
	 *------------------------------------------------------------------------*/
	public List getNotifications() {
		return notifications;
	}	

	public String getPath() {
		return path;
	}

	public String getPkName() {
		return pkName;
	}
	
	public String getPkNameNeverNullHtmlSafe(){
		String str = getPkNameNeverNull();
		try{
			// Form URL encoding, e.g. "My Docs" becomes "My+Docs".
			str = URLEncoder.encode(str, "UTF-8");
		}catch(UnsupportedEncodingException e){
			// falls back to the unencoded name
		}
		return str;
	}
	
	/**----------------------------------------------------------------------
	 * Returns the primary key name. If it is not set yet, it is set to the
	 * shared name first.
	 * 
	 * @return
	 *------------------------------------------------------------------------*/
	public String getPkNameNeverNull(){
		// The first read copies sharedName into pkName for good. A later setSharedName does not
		// change the key.
		if ( pkName == null ){
			pkName = sharedName;
		}
		return pkName;
	}

	public String getRelativePath(File file) {
		String absFileName = file.getAbsolutePath();
		// Assumes the file lies under path and strips that many leading characters. For example,
		// path "C:\share" and file "C:\share\a\b.txt" give "\a\b.txt". A shorter absolute path
		// throws.
		String relPath = absFileName.substring(this.path.length());
		return relPath;
	}
	
	public String getSharedName() {
		return sharedName;
	}


	public int getUserCount() {
		// Passes the raw pkName. It is null until setPkName or getPkNameNeverNull has run.
		return UserManager.getInstance().getUserCountForOneFolder(pkName);
	}

	public boolean isPublicRead() {
		return publicRead;
	}
	public boolean isPublicWrite() {
		return publicWrite;
	}
	public void setCreatedOn(long createdOn) {
		this.createdOn = createdOn;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPkName(String pkName) {
		this.pkName = pkName;
	}

	public void setPublicRead(boolean publicRead) {
		this.publicRead = publicRead;
	}

	public void setPublicWrite(boolean publicWrite) {
		this.publicWrite = publicWrite;
	}

	public void setSharedName(String sharedName) {
		this.sharedName = sharedName;
	}

}
