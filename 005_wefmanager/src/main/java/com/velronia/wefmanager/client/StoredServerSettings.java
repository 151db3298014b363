package com.velronia.wefmanager.client;

import com.velronia.common.net.WebClient;
import com.velronia.common.util.StringTokens;
import com.velronia.common.util.log.LogWriter;

import java.net.URL;

public final class StoredServerSettings extends ServerSettings {

	private boolean loaded = false;

	public final void restoreCredentials(String encryptedPath) {
		String plainPath;
		
		try {
			if (encryptedPath == null || encryptedPath.length() < 10) {
				// exit routine without restoring connection parameters
				return;
			}
			plainPath = WebClient.decrypt(encryptedPath, "CREDENTIAL_KEY_PLACEHOLDER");			
			StringTokens tokenizer = new StringTokens(plainPath, "|");

			long millis = Long.parseLong(tokenizer.getToken(0));
			// credentials older than 30 minutes are ignored
			if (millis < System.currentTimeMillis() - 1800000L) {
				LogWriter.log(20000, this, "Stale connection encountered for EB");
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
			LogWriter.log(40000, this, "Unable to decrypt credentials. " + ex.getMessage());
		}
		return;		
	}

	public final boolean isLoaded() {
		return loaded;
	}
}
