/*
 * Holds the running version numbers and drives the update flow: checkForNewVersion compares the
 * running build with an integer read from the configured version URL and remembers a newer one,
 * and downloadNewVersion fetches step1.xml into the patches folder and hands it to a Step1Runner
 * thread. The build number must be set before any check, since -1 means versioning is disabled.
 * newBuildNumber starts at -2 so that isNewBuildAvailable stays false until a check finds a newer
 * build.
 */
package com.velronia.sradef.util;

import com.velronia.commons.ant.task.DownloadProgressManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.profile.UserProfile;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

/**
 * This class checks for new builds and downloads the patch files for the 
 * software.
 * 
 */
public class VersionManager {
	
	public static final String STEPONE_FILE = "step1.xml";
	public static final String STEPTWO_FILE = "step2.xml";
	private String majorVersion;
	private String minorVersion;
	private int buildNumber = -1;
	private int newBuildNumber = -2;
	
	UserProfile listener;
	
	
	private static VersionManager instance = null;
	private VersionManager() {}
	public static VersionManager getInstance() {
		if (instance == null) {
			instance = new VersionManager();
		}
		return instance;
	}
	
	/**
	 * Throws while buildNumber is still -1. The response is trimmed and parsed; for example, with
	 * running build 41 a response of 42 returns true and stores 42, while 41 or 40 returns false
	 * and leaves newBuildNumber unchanged. A non-numeric response becomes VelroniaException
	 * carrying the raw text.
	 */
	public boolean checkForNewVersion() throws VelroniaException {
		
		if (buildNumber == -1) {
			throw new VelroniaException("Versioning is not enabled in the software. Refer to the manual to enable versioning");
		}
		String url = StaticConfig.getInstance().getVersionCheckUrl();
		String latestBuild = CommonUtils.readUrl(url);
		
		try {
			int build = Integer.parseInt(latestBuild.trim());
			boolean newerVersion = build > buildNumber;
			if (newerVersion && listener != null) {
			}
			if (!newerVersion && listener != null) {
			}
			if (newerVersion) {
				this.newBuildNumber = build;
			}
			return newerVersion;
		} catch (NumberFormatException nfe) {
			throw new VelroniaException("Build number returned from the URL is not a valid integer. Date returned is \r\n" + latestBuild);
		}
	}
	
	/**
	 * Uses patches under the data folder, or a relative patches folder when the data folder string
	 * is empty; mkdir creates only the last directory level. Returns true as soon as the runner
	 * thread starts, before any Ant step has run, so completion and errors must be read from
	 * DownloadProgressManager.
	 */
	public boolean downloadNewVersion() throws VelroniaException {
		File patchDir = null;
		if (StaticConfig.getInstance().getDataFolder().isEmpty()) {
			patchDir = new File("patches");
		} else {
			patchDir = new File(StaticConfig.getInstance().getDataFolder(), "patches");
		}
		
		if (!patchDir.exists()) {
			if (!patchDir.mkdir()) {
				throw new VelroniaException("Unable to create patches directory");
			}
		}
		
		File stepone = downloadStep1Xml(patchDir);
		if (!stepone.exists()) {
			throw new VelroniaException("Step1.xml file is not found in the patches folder. Cannot continue");
		}
		
		LoggingFW.log(20000, this, "Step1.xml file has been downloaded successfully.");
		// Ant will take care of the rest of the tasks
		DownloadProgressManager.getInstance().resetCounters();
		Step1Runner step1Runner = new Step1Runner(this, patchDir);
		new Thread(step1Runner).start();
		return true;
	}
	
	public File downloadStep1Xml(File patchDir) throws VelroniaException {
		File stepOne = new File(patchDir, VersionManager.STEPONE_FILE);
		String url = StaticConfig.getInstance().getPatchOneUrl();
		String content = CommonUtils.readUrl(url);
		
		CommonUtils.writeFile(stepOne, content);
		if (listener != null) {
		}
		return stepOne;
	}
	
	/**
	 * Resolves the patches folder the same way as downloadNewVersion but does not create it, and
	 * overwrites step2.xml with the response from the second patch URL.
	 */
	public File downloadStep2Xml() throws VelroniaException {
		File patchDir = null;
		if (StaticConfig.getInstance().getDataFolder().isEmpty()) {
			patchDir = new File("patches");
		} else {
			patchDir = new File(StaticConfig.getInstance().getDataFolder(), "patches");
		}
		
		File stepTwo = new File(patchDir, STEPTWO_FILE);
		String url = StaticConfig.getInstance().getPatchTwoUrl();
		String content = CommonUtils.readUrl(url);
		
		CommonUtils.writeFile(stepTwo, content);
		if (listener != null) {
		}
		return stepTwo;
	}

	public int getBuildNumber() {
		return buildNumber;
	}


	public String getFullVersion() {
		return majorVersion + "." + minorVersion + " - build " + buildNumber;
	}


	public String getMajorVersion() {
		return majorVersion;
	}
	
	
	public String getMinorVersion() {
		return minorVersion;
	}
	
	
	public boolean isNewBuildAvailable() {
		// For example, running build 41 with new build 42 gives true, while the initial -2 or any
		// value not above the running build gives false.
		if (newBuildNumber > 0 && newBuildNumber > buildNumber) {
			return true;
		}

		return false;
	}

	public void setBuildNumber(int buildNumber) {
		this.buildNumber = buildNumber;
	}


	public void setMajorVersion(String majorVersion) {
		this.majorVersion = majorVersion;
	}


	public void setMinorVersion(String minorVersion) {
		this.minorVersion = minorVersion;
	}
	
	
	public UserProfile getListener() {
		return listener;
	}
	
	
	public void setListener(UserProfile listener) {
		this.listener = listener;
	}

	/**
	 * @return the newBuildNumber
	 */
	public int getNewBuildNumber() {
		return newBuildNumber;
	}

	/**
	 * @param newBuildNumber the newBuildNumber to set
	 */
	public void setNewBuildNumber(int newBuildNumber) {
		this.newBuildNumber = newBuildNumber;
	}

}
