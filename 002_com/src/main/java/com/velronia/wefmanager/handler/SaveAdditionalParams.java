/*
 * Stores the extra server parameters posted from a settings form into AppConfig and forwards to
 * "aconfig" with a result message. Every key follows the same pattern: try setConfigValue, and if
 * it returns false, call addConfigValue, with 1 for text values and 4 for the true/false flags.
 * All changes are written by one saveConfig call at the end. An InvalidInputException at any step
 * skips the remaining keys and the save, logs the exception and shows its text instead.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

public class SaveAdditionalParams extends SynaManHandler {
	
	public boolean handle() {

		try {
			if (!AppConfig.getInstance().setConfigValue("publicIPForUrl", request.getParameter("publicIPForUrl"))) {
				AppConfig.getInstance().addConfigValue("publicIPForUrl", request.getParameter("publicIPForUrl"),
						(short) 1);
			}

			if (!AppConfig.getInstance().setConfigValue("privateIPForUrl", request.getParameter("privateIPForUrl"))) {
				AppConfig.getInstance().addConfigValue("privateIPForUrl", request.getParameter("privateIPForUrl"),
						(short) 1);
			}

			String httpIP = request.getParameter("httpIP");
			String userHomeRoot = request.getParameter("userRoot");
			// A checkbox flag is true when its parameter is present at all, whatever its value; an
			// unticked box sends nothing and becomes false.
			boolean useTLS4PublicLinks = (request.getParameter("useSSLForPublicLinks") != null ? true : false);
			boolean enablePublicLinks = (request.getParameter("enablePublicLinks") != null ? true : false);
			boolean allowBrowserSwitching = (request.getParameter("allowBrowserSwitching") != null ? true : false);
			boolean enableNotes = (request.getParameter("enableNotes") != null ? true : false);
			boolean allowSubFolders4PublicFolders = (request.getParameter("allowSubDirs4PublicFolders") != null ? true
					: false);
			boolean overwriteExistingFileWhenUploading = (request.getParameter(
					"overwriteExistingFilesWhenUploading") != null ? true : false);
			// This flag is inverted: a ticked "enableDnd4Uploads" box stores disableDragDropUpload
			// as false, and an unticked one stores true.
			boolean disableDragDropUpload = (request.getParameter("enableDnd4Uploads") != null ? false : true);

			// The "All Unassigned" choice, matched ignoring case, is stored as an empty httpIP.
			if (httpIP.equalsIgnoreCase("All Unassigned")) {
				httpIP = "";
			}

			if (!AppConfig.getInstance().setConfigValue("httpIP", httpIP)) {
				AppConfig.getInstance().addConfigValue("httpIP", httpIP, (short) 1);
			}

			if (!AppConfig.getInstance().setConfigValue("useSSLForPublicLinks", String.valueOf(useTLS4PublicLinks))) {
				AppConfig.getInstance().addConfigValue("useSSLForPublicLinks", String.valueOf(useTLS4PublicLinks),
						(short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue("enablePublicLinks", String.valueOf(enablePublicLinks))) {
				AppConfig.getInstance().addConfigValue("enablePublicLinks", String.valueOf(enablePublicLinks),
						(short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue("allowBrowserSwitching",
					String.valueOf(allowBrowserSwitching))) {
				AppConfig.getInstance().addConfigValue("allowBrowserSwitching",
						String.valueOf(allowBrowserSwitching), (short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue("enableNotes", String.valueOf(enableNotes))) {
				AppConfig.getInstance().addConfigValue("enableNotes", String.valueOf(enableNotes), (short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue("disableDragDropUpload",
					String.valueOf(disableDragDropUpload))) {
				AppConfig.getInstance().addConfigValue("disableDragDropUpload",
						String.valueOf(disableDragDropUpload), (short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue("allowSubDirs4PublicFolders",
					String.valueOf(allowSubFolders4PublicFolders))) {
				AppConfig.getInstance().addConfigValue("allowSubDirs4PublicFolders",
						String.valueOf(allowSubFolders4PublicFolders), (short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue("overwriteExistingFileWhenUploading",
					String.valueOf(overwriteExistingFileWhenUploading))) {
				AppConfig.getInstance().addConfigValue("overwriteExistingFileWhenUploading",
						String.valueOf(overwriteExistingFileWhenUploading), (short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue("userHomeRoot", userHomeRoot)) {
				AppConfig.getInstance().addConfigValue("userHomeRoot", userHomeRoot, (short) 1);
			}

			// Reached only when every key was set or added, and this is the one point in the
			// method where the changes are persisted.
			AppConfig.getInstance().saveConfig();

			request.setAttribute("errorMessage", "Parameters saved successfully");

		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			request.setAttribute("errorMessage", "ERROR: Unable to save settings. " + e.getMessage());

		}
		// Runs after both success and failure, so the user always returns to the configuration
		// page with errorMessage set.
		worker.forward("aconfig", request, response);
		return true;
	}

}
