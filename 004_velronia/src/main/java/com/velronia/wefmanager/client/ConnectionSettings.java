/*
 * Mutable holder for the settings of one server connection, with a plain getter and setter per
 * field.
 */
package com.velronia.wefmanager.client;

public final class ConnectionSettings {
	private String serverUrl;
	private String userId;
	private String password;
	private String domain;
	/**
	 * Plain int that stays 0 until setPort is called; any value, negative included, is accepted.
	 */
	private int port;
	private boolean autoLogin;
	private boolean rememberPassword;
	private String title;
	
	/**
	 * Like every other field, it is null, 0 or false until its setter runs; the constructor sets
	 * nothing.
	 */
	private String homePath;

	public ConnectionSettings() {
		// Nothing to do
	}
	
	public final String getServerUrl() {
		return serverUrl;
	}

	public final String getUserId() {
		return userId;
	}

	public final String getPassword() {
		return password;
	}

	public final String getDomain() {
		return domain;
	}

	public final int getPort() {
		return port;
	}

	public final String getTitle() {
		return title;
	}

	public final String getHomePath() {
		return homePath;
	}

	public final boolean isAutoLogin() {
		return autoLogin;
	}

	public final boolean isRememberPassword() {
		return rememberPassword;
	}

	/**
	 * Each setter stores its argument as given, with no trimming, null check or URL parsing here.
	 */
	public final void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public final void setUserId(String userId) {
		this.userId = userId;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final void setDomain(String domain) {
		this.domain = domain;
	}

	public final void setPort(int port) {
		this.port = port;
	}

	public final void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public final void setRememberPassword(boolean rememberPassword) {
		this.rememberPassword = rememberPassword;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setHomePath(String homePath) {
		this.homePath = homePath;
	}
}
