package com.velronia.wefmanager.users;

import com.velronia.commons.net.mail.SmtpMailer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Ordered by login with case-sensitive String.compareTo; a null login throws.
 */
public class UserHolder implements Comparable<UserHolder>{
	
	public static final int BT_AJAX_IS_DEFAULT=0;
	public static final int BT_EB_IS_DEFAULT=1;	
	
	private String login;		// Pk of this object.
	private String fullName;
	private String email;
	private String homePath;
	private boolean plex=false;
	
	private List folderMappings = new ArrayList();	// List of UserFolder
	private int browserType = BT_AJAX_IS_DEFAULT;
	
	/**----------------------------------------------------------------------
	 * Adds a folder for the user, or updates the existing mapping for it. 
	 *	 
	 * @param fso
	 * @param allowRead If true, user has READ permission on this shared folder
	 * @param allowWrite If true, user has WRITE permission on this shared folder
	 * @param includeSubfolders If true, the permissions include sub-folders
	 *------------------------------------------------------------------------*/
	public void addFolder(FolderHolder fso, boolean allowRead, boolean allowWrite, boolean includeSubfolders){
		UserFolder uFolder = null;
		// Check if it already exists. If it does, then use it
		for ( int i=0; i<folderMappings.size(); i++){
			// Mappings are matched by the folder's primary key, so a folder has at most one
			// mapping. An existing one is updated in place and keeps its index, which the HTML
			// links rely on.
			if ( ((UserFolder)folderMappings.get(i)).getSharedFolderNamePk().equals( fso.getPkNameNeverNull() ) ){
				uFolder = (UserFolder )folderMappings.get(i);
				break;
			}
		}
		if ( uFolder == null ){
			uFolder = new UserFolder();
			folderMappings.add(uFolder); 
		}
		uFolder.setAllowRead(allowRead);
		uFolder.setAllowWrite(allowWrite);
		uFolder.setIncludeFolders(includeSubfolders);
		// Key and login are rewritten on every call, including updates.
		uFolder.setSharedFolderNamePk( fso.getPkNameNeverNull() );
		uFolder.setUserLogin(this.login);
	}

	public int compareTo(UserHolder u){
		return this.login.compareTo(u.login);
	}

	public int getBrowserType() {
		return browserType;
	}
	
	public String getEmail(){
		// When email is blank and the login is a valid address, the login is stored as the email.
		if ( (this.email == null || this.email.trim().length() == 0 ) && SmtpMailer.isValidEmail(this.login) ){
			email = this.login;
		}
		return email;
	}
	
	/**----------------------------------------------------------------------
	 * Returns a system generated FolderHolder if the user has a home folder
	 * specified. Otherwise it returns a null.
	 * 
	 * @return
	 *------------------------------------------------------------------------*/
	public FolderHolder getFolderHolderForHome(){
		FolderHolder fsh = null;
		if ( this.homePath == null || this.homePath.trim().length() == 0){
			return null;
		}
		fsh = new FolderHolder();
		// 172800000000 ms is 2000 days after the epoch, so the home folder sorts as older than
		// shared folders.
		fsh.setCreatedOn( 172800000000l ); // A long, long time ago
		fsh.setPath(this.homePath);
		// Every user's home holder has the same key and therefore compares equal under
		// FolderHolder.equals.
		fsh.setPkName("SYNAMAN_USER_HOME");
		fsh.setPublicRead(true);
		fsh.setPublicWrite(true);
		fsh.setSharedName("SYNAMAN_USER_HOME");
		return fsh;
	}
	
	public String getFolderMappingForHtml( HttpServletResponse response){

		String rLink = null;
		// The login is URL-encoded for the query string and HTML-escaped for attribute and text
		// content.
		String loginParam = urlEncode(this.login);
		String loginHtml = escapeHtml(this.login);
		String folderHtml = null;
		StringBuffer htmlSB = new StringBuffer();
		if ( 0 == folderMappings.size() ) {
			htmlSB.append("This user does not have permission to any folder");					
		}else{
			for ( int i=0; i<folderMappings.size(); i++){
				// Each row gets three toggle links (ft=f sub-folders, r read, w write) and a
				// remove link. ix is the row's position in folderMappings, so the handler must
				// read the same list in the same order.
				rLink = "<a href=\"" + response.encodeURL("app?operation=mngUsers" ); 
				// Toggle Includes folder
				htmlSB.append( rLink ).append( "&st=toggle&ix=" ).append( i ).append( "&ft=f&ul=" ).append( loginParam ).append("\">");
				if(((UserFolder)folderMappings.get(i)).isIncludeFolders()){
					htmlSB.append( "<img src='images/includeFolders.gif' title='Sub-folders are included. Click to toggle.'></a> " );
				}else{
					htmlSB.append( "<img src='images/includeFoldersNo.gif' title='Sub-folders are NOT included. Click to toggle'></a> " );
				}											

				// Toggle the ALLOW_READ attribute
				htmlSB.append( rLink ).append( "&st=toggle&ix=" ).append( i ).append( "&ft=r&ul=" ).append( loginParam ).append("\">");
				if(((UserFolder)folderMappings.get(i)).isAllowRead()){
					htmlSB.append( "<img src='images/read.gif' title='Read is granted. Click to toggle.'></a> " );
				}else{
					htmlSB.append( "<img src='images/readNo.gif' title='Read is denied. Click to toggle.'></a> " );
				}
												
				// Toggle the ALLOW_WRITE attribute
				htmlSB.append( rLink ).append( "&st=toggle&ix=" ).append( i ).append( "&ft=w&ul=" ).append( loginParam ).append("\">");
				if(((UserFolder)folderMappings.get(i)).isAllowWrite()){
					htmlSB.append( "<img src='images/write.gif' title='Write is granted. Click to toggle.'></a> " );
				}else{
					htmlSB.append( "<img src='images/writeNo.gif' title='Write is denied. Click to toggle.'></a> " );
				}

				// Remove shared folder mapping for the user
				folderHtml = escapeHtml( ((UserFolder)folderMappings.get(i)).getSharedFolderName() );
				htmlSB.append( " ").append( rLink ).append( "&st=removeFMapping&ix=" ).append( i ).append( "&ul="	);
				htmlSB.append( loginParam ).append( "\" title=\"Revoke access on '" ).append( folderHtml ).append("' from ").append( loginHtml ).append("\"><img src='images/delete.gif' border='0' />");
				htmlSB.append( "</a>");

				htmlSB.append( folderHtml );
				htmlSB.append( "<br>" );
			}
		}

		return htmlSB.toString();
	}

	private static String escapeHtml(String s){
		if ( s == null ){
			// A null input gives the string "null".
			return String.valueOf(s);
		}
		StringBuffer sb = new StringBuffer(s.length());
		for ( int i=0; i<s.length(); i++){
			char c = s.charAt(i);
			switch (c){
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String urlEncode(String s){
		if ( s == null ){
			return String.valueOf(s);
		}
		try{
			return URLEncoder.encode(s, "UTF-8");
		}catch(UnsupportedEncodingException e){
			// The Java platform always supports UTF-8, so this branch is not reached in practice.
			return escapeHtml(s);
		}
	}

	public List getFolderMappings() {
		return folderMappings;
	}

	public String getFullName() {
		return fullName;
	}

	/**----------------------------------------------------------------------
	 * Returns the full name. If the name is null / blank, it returns
	 * Administrator for user admin and an empty string otherwise.
	 * 
	 * @return
	 *------------------------------------------------------------------------*/
	public String getFullNameNeverBlank(){
		if ( fullName != null && fullName.length() > 0 ){
			return fullName;
		}else if ( login == null ){
			return "";
		}else if ( login.equalsIgnoreCase("admin") ){
			return "Administrator";
		}
		return "";
	}

	/**----------------------------------------------------------------------
	 * Returns a validated File object for the home directory. 
	 * If the directory does not exist, returns null.
	 * 
	 * @return
	 *------------------------------------------------------------------------*/
	public File getHomeDirectory(){
		if ( this.homePath == null || this.homePath.trim().length() == 0){
			return null;
		}
		File homeDir;
		// Only existence is checked; a regular file at that path is also returned.
		if ( (homeDir = new File ( this.homePath)).exists() ){
			return homeDir;
		}
		return null;

	}

	public String getHomePath() {
		return homePath;
	}

	public String getLogin() {
		return login;
	}

	public boolean isEmailSameAsLogin(){
		String email = getEmail();
		if (email==null){
			return false;
		}
		if ( !SmtpMailer.isValidEmail(email)){
			return false;
		}
		// Compared ignoring case. getEmail may just have copied the login, which makes this true.
		return (email.equalsIgnoreCase(this.login));
	}
	
	public boolean isPlex() {
		return plex;
	}

	/**----------------------------------------------------------------------
	 * Returns true if the search text is blank or if it is found in the
	 * login or the full name of this object.
	 * 
	 * @param txtToSearch 
	 * @return
	 *------------------------------------------------------------------------*/
	public boolean matches(String txtToSearch){
		if ( txtToSearch == null || txtToSearch.trim().length() == 0 ){
			return true;
		}

		// The text is lowercased but not trimmed, so surrounding spaces take part in the match.
		// login must be non-null.
		txtToSearch = txtToSearch.toLowerCase();

		// Login name
		if ( this.login.toLowerCase().indexOf(txtToSearch) >= 0 ){
			return true;
		}
		// Full name
		if ( this.fullName == null ){
			return false;
		}else if ( this.fullName.toLowerCase().indexOf(txtToSearch) >= 0 ){
			return true;
		}
		return false;
	}
	
	public void setBrowserType(int browserType) {
		this.browserType = browserType;
	}

	public void setEmail(String email){
		this.email=email;
	}
	
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setHomePath(String homePath) {
		this.homePath = homePath;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public void setPlex(boolean plex) {
		this.plex = plex;
	}

}
