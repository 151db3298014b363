/*
 * Plain bean for one user-to-folder mapping: the folder key, the login and three flags, all false
 * until set. The key and the display name are the same field.
 */
package com.velronia.wefmanager.users;

/**----------------------------------------------------------------------------
 * 
 *	One mapping of a user to a shared folder, with the rights the user has on it.
 *	Kept by UserHolder and written by UserManager as a userFolder element.
 *
 */
public class UserFolder {

	private String sharedFolderNamePk;	// Primary key of the shared folder (FolderHolder.getPkNameNeverNull)
	private String userLogin;
	/**
	 * The three rights are independent flags; nothing here ties write to read.
	 */
	private boolean allowRead;
	private boolean allowWrite;
	private boolean includeFolders;

	public String getSharedFolderNamePk() {
		return sharedFolderNamePk;
	}

	/**----------------------------------------------------------------------
	 * Name of the folder as shown on the screen. The key of a shared folder
	 * is its shared name.
	 *------------------------------------------------------------------------*/
	public String getSharedFolderName() {
		// Returns the key itself, so a change to the key changes the shown name too.
		return sharedFolderNamePk;
	}

	public boolean isAllowRead() {
		return allowRead;
	}

	public boolean isAllowWrite() {
		return allowWrite;
	}

	public boolean isIncludeFolders() {
		return includeFolders;
	}

	public void setSharedFolderNamePk(String sharedFolderNamePk) {
		this.sharedFolderNamePk = sharedFolderNamePk;
	}

	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}

	public void setAllowRead(boolean allowRead) {
		this.allowRead = allowRead;
	}

	public void setAllowWrite(boolean allowWrite) {
		this.allowWrite = allowWrite;
	}

	public void setIncludeFolders(boolean includeFolders) {
		this.includeFolders = includeFolders;
	}
}
