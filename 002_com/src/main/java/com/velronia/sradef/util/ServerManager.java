/*
 * restart first asks AntBuildLogger to launch, then shuts down through RuntimeStatus only if its
 * launched flag is set.
 */
package com.velronia.sradef.util;

/**
 * Restarts the server, e.g. after an update.
 */
public final class ServerManager {

	private static ServerManager instance = null;

	private ServerManager() {}

	public static ServerManager getInstance() {
		if (instance == null) {
			instance = new ServerManager();
		}
		return instance;
	}

	/**
	 * Starts the application again through the launcher of the patches folder, then shuts this 
	 * server down; without the launcher the server stays up.
	 * @param host address on whose behalf the server is shut down
	 */
	public void restart(String host) {
		AntBuildLogger.launchApplication();
		// The flag is read after the launch attempt, so this order must stay; when it is false
		// nothing else happens.
		if (AntBuildLogger.launched) {
			RuntimeStatus.getInstance().shutdown(host);
		}
	}
}
