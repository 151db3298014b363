/*
 * Loads server.properties from the config folder once, when the single instance is first
 * requested, and answers every setting from that map. A missing or unreadable file leaves the map
 * empty, so each getter returns its default. Folder paths are relative to the working directory.
 * The application title is copied out at load, so setApplicationTitle changes it only in memory.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The install's settings, read from config/server.properties in the install folder (the working directory):
 * the startup and shutdown classes, the operation table, the web server's ports and folders, the maker's URLs.
 */
public final class StaticConfig {
	private static StaticConfig instance = null;

	private final Properties properties = new Properties();
	private String applicationTitle;

	private StaticConfig() {
		File f = new File(getConfigFolder(), "server.properties");
		if (f.exists()) {
			try {
				InputStream in = new FileInputStream(f);
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				LoggingFW.log(40000, this, "Unable to read " + f + ": " + e.getMessage(), e);
			}
		}
		// Copied once, so later changes made to the map through getProperties do not reach the
		// title.
		applicationTitle = properties.getProperty("applicationTitle", "");
	}

	public static synchronized StaticConfig getInstance() {
		if (instance == null) {
			instance = new StaticConfig();
		}
		return instance;
	}

	/**
	 * Returns the live map: a caller's change is seen by every getter except the title.
	 */
	public Properties getProperties() {
		return properties;
	}

	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/** The config folder, ending with a separator. */
	public String getConfigFolder() {
		return "config" + File.separator;
	}

	/** The data folder: "" for the install folder, else a path ending with a separator. */
	public String getDataFolder() {
		String df = properties.getProperty("dataFolder", "");
		// For example "data" becomes "data" plus the separator. A value that ends in a forward
		// slash is kept as is, on any platform. Empty stays empty, meaning the install folder.
		if (df.length() > 0 && !df.endsWith("/") && !df.endsWith(File.separator)) {
			df += File.separator;
		}
		return df;
	}

	public String getWebRootDir(boolean absolute) {
		File f = new File("htdocs");
		return absolute ? f.getAbsolutePath() : f.getPath();
	}

	public String getImagesFolder(boolean absolute) {
		// For example, with absolute false this gives htdocs/webapps/ROOT/images, using the
		// platform's separator.
		File f = new File(getWebRootDir(absolute), "webapps" + File.separator + "ROOT" + File.separator + "images");
		return f.getPath();
	}

	public String getPatchesRootUrl() {
		return properties.getProperty("patchesRootUrl", "");
	}

	public String getVersionCheckUrl() {
		return properties.getProperty("versionCheckUrl", "");
	}

	public String getPatchOneUrl() {
		return properties.getProperty("patchOneUrl", "");
	}

	public String getPatchTwoUrl() {
		return properties.getProperty("patchTwoUrl", "");
	}

	public File getPatchesFolder() {
		// With an empty data folder this is "patches" in the working directory.
		return new File(getDataFolder() + "patches");
	}

	public String getApplicationTitle() {
		return applicationTitle;
	}

	public void setApplicationTitle(String title) {
		this.applicationTitle = title;
	}
}
