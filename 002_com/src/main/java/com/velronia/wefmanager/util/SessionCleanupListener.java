/*
 * When a session ends, deletes the files directly inside FileManagerServer.zippedTmpDirName whose
 * names start with that session's id. The listener receives session events only after getInstance
 * has first built it, because the constructor is what registers it with SessionListenerRegistry.
 */
package com.velronia.wefmanager.util;

import com.velronia.sradef.util.SessionListenerRegistry;
import com.velronia.wefmanager.fileops.FileManagerServer;

import java.io.File;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public final class SessionCleanupListener implements HttpSessionListener {

	private static SessionCleanupListener instance = null;
	
	private SessionCleanupListener() {
		SessionListenerRegistry.getInstance().addListener(this); 
	}
	public static SessionCleanupListener getInstance() {
		if (instance == null) {
			instance = new SessionCleanupListener(); 
		}
		return instance;
	}

	@Override
	public final void sessionCreated(HttpSessionEvent se) {

	}

	@Override
	public final void sessionDestroyed(HttpSessionEvent se) {
		String sessionId = se.getSession().getId();

		// A missing folder, or a path that is not a directory, means there is nothing to clean.
		File folder = new File(FileManagerServer.zippedTmpDirName);
		if (!folder.exists() || !folder.isDirectory()) {
			return;
		}

		// Get list of files that starts with the session id
		File[] files = folder.listFiles(new SessionFileFilter(this, sessionId));
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// The delete result is ignored, so a file that cannot be removed stays.
				files[i].delete(); 
			}
		}
	}

}
