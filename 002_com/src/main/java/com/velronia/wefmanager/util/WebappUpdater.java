/*
 * Moves update files from the patches folder's webapps tree into the live webapps tree, keeping
 * their relative paths. The first getInstance call applies anything pending, and later calls to
 * syncWebappFiles apply whatever has arrived since.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Applies the web pages of a downloaded update: the files that the update leaves in the "webapps"
 * folder of the patches folder are moved into the web root's "webapps" folder. Pending files are
 * applied when the server starts and from the home page.
 */
public final class WebappUpdater {

	private static WebappUpdater instance = null;

	private final File source = new File(StaticConfig.getInstance().getPatchesFolder(), "webapps");

	private WebappUpdater() {
		if (hasPendingUpdate()) {
			syncWebappFiles();
		}
	}

	public static synchronized WebappUpdater getInstance() {
		if (instance == null) {
			instance = new WebappUpdater();
		}
		return instance;
	}

	/**
	 * @return true when files of an update are still waiting to be applied
	 */
	public boolean hasPendingUpdate() {
		return hasFiles(source);
	}

	public synchronized void syncWebappFiles() {
		move(source, new File(StaticConfig.getInstance().getWebRootDir(true), "webapps"));
	}

	/**
	 * Searches depth first and counts only regular files, so a tree of empty folders is not a
	 * pending update.
	 */
	private static boolean hasFiles(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() || hasFiles(files[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only files are moved: source folders stay behind, and a target folder is created only when a
	 * file is moved into it.
	 */
	private void move(File from, File to) {
		File[] files = from.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			File target = new File(to, files[i].getName());
			if (files[i].isDirectory()) {
				move(files[i], target);
				continue;
			}
			try {
				to.mkdirs();
				// An existing target is replaced. A file that fails is logged and left in place,
				// so hasPendingUpdate stays true and the next sync tries it again.
				Files.move(files[i].toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				LoggingFW.log(40000, this, "Unable to update " + target + ". " + e.getMessage());
			}
		}
	}
}
