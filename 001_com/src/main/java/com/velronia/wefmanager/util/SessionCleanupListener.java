/*
 * When an HTTP session is destroyed, deletes every file in the relative directory tmpZipDir whose
 * name starts with that session's ID. The single instance registers itself with
 * SessionListenerRegistry in its constructor, so events arrive only after getInstance has been
 * called once.
 */
package com.velronia.wefmanager.util;

import com.velronia.sradef.util.SessionListenerRegistry;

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
	public final void sessionCreated(HttpSessionEvent httpsessionevent) {
	}
	@Override
	public final void sessionDestroyed(HttpSessionEvent httpsessionevent) {
		String s = httpsessionevent.getSession().getId();
		// The relative path resolves against the process working directory; when it is missing or
		// not a directory, nothing is deleted.
		File dir = new File("tmpZipDir");
		if (dir.exists()) {
			if (dir.isDirectory()) {
				File afile[] = dir.listFiles(new SessionFileFilter(this, s));
				if (afile != null) {
					for (int i = 0; i < afile.length; i++) {
						afile[i].delete();
					}
					return;
				}
			}
			return;
		}
	}
}
