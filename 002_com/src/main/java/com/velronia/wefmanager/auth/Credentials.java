/*
 * Plain mutable holder for a server URL, user name and password; subclasses such as TokenGenerator
 * read them through the final getters, and every field starts as null until a setter fills it.
 */
package com.velronia.wefmanager.auth;

import java.net.URL;

/**
 * Holds the credentials of a user.
 */
public class Credentials {

	/** The address of the server **/
	private URL serverUrl;
	
	/** The user name **/
	private String userName;
	
	/** password **/
	private String password;
	
	public Credentials(){
		// The holder instance is created but not kept
		new EmptyHolder();
	}
	
	/**
	 * The address of the server or <code>null</code> if not specified
	 */
	public final URL getServerUrl() {
		return serverUrl;
	}
	
	/**
	 * The user name or <code>null</code> if not specified 
	 */
	public final String getUserName() {
		return userName;
	}
	
	/**
	 * The password or <code>null</code> if not specified
	 */
	public final String getPassword() {
		return password;
	}

	/**
	 * Setters store values as given with no validation, so passing null returns a field to
	 * unspecified.
	 */
	public final void setServerUrl(URL serverUrl) {
		this.serverUrl = serverUrl;
	}

	public final void setUserName(String userName) {
		this.userName = userName;
	}

	public final void setPassword(String password) {
		this.password = password;
	}
}
