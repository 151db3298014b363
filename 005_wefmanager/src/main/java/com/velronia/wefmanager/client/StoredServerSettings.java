/*
 * Adds to ServerSettings a way to restore the URL and credentials from one encrypted string, along
 * with a flag that records whether the restore fully succeeded.
 */
package com.velronia.wefmanager.client;

import com.velronia.http.HttpClient;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.URL;

public final class StoredServerSettings extends ServerSettings {

	private boolean loaded = false;

	/**
	 * Null or shorter than 10 characters is ignored. The decrypted text is split on "|" into a
	 * timestamp in milliseconds, a URL, a user ID and a password, and a timestamp more than
	 * 1,800,000 ms old is rejected. Any exception is only logged; a failure after setServerUrl
	 * leaves the URL set while loaded stays false.
	 */
	public final void restoreCredentials(String encryptedPath) {
		String plainPath;
		
		try {
			if (encryptedPath == null || encryptedPath.length() < 10) {
				// exit routine without restoring connection parameters
				return;
			}
			plainPath = HttpClient.decrypt(encryptedPath, "CREDENTIAL_KEY_PLACEHOLDER");			
			TokenList tokenizer = new TokenList(plainPath, "|");

			long millis = Long.parseLong(tokenizer.getToken(0));
			// credentials older than 30 minutes are ignored
			if (millis < System.currentTimeMillis() - 1800000L) {
				LoggingFW.log(20000, this, "Stale connection encountered for EB");
				return;
			}
			
			String serverUrl = tokenizer.getToken(1);
			if (serverUrl.endsWith("/") == false) {
				serverUrl += "/";
			}
			this.setServerUrl(new URL(serverUrl));
			this.setUserId(tokenizer.getToken(2));
			this.setPassword(tokenizer.getToken(3));
			this.loaded = true;
		} catch (Exception ex) {
			LoggingFW.log(40000, this, "Unable to decrypt credentials. " + ex.getMessage());
		}
		return;		
	}

	public final boolean isLoaded() {
		return loaded;
	}
}
