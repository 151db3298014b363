/*
 * Saves the additional-settings form into the shared AppConfig singleton, then always redirects
 * back to the "aconfig" page with a status message. Every setting follows the same pattern:
 * setConfigValue updates an existing key and returns false when the key is absent, in which case
 * addConfigValue creates it. saveConfig then persists all the changes together at the end.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

/**
 * Handles save operation of additional server settings.
 */
public class SaveAdditionalParams extends SynaManHandler {
	public boolean handle(){
		try {
			// Save public IP
			if (!AppConfig.getInstance().setConfigValue("publicIPForUrl", request.getParameter("publicIPForUrl"))){
				// Creation path for a missing key. The third argument is 1 here, as for the other
				// text values, while the flag settings below pass 4.
				AppConfig.getInstance().addConfigValue("publicIPForUrl", request.getParameter("publicIPForUrl"), (short) 1);
			}
			
			// Save private IP
			if (!AppConfig.getInstance().setConfigValue("privateIPForUrl", request.getParameter("privateIPForUrl"))){
				AppConfig.getInstance().addConfigValue("privateIPForUrl", request.getParameter("privateIPForUrl"), (short) 1);
			}
			
			String httpIP        = request.getParameter("httpIP");
			String userHomeRoot  = request.getParameter("userRoot");
			// Only whether the parameter is present matters, and its value is ignored. Any value,
			// even an empty one, gives true, and an absent parameter gives false.
			boolean useSSL       = request.getParameter("useSSLForPublicLinks") != null ? true:false;
			boolean allowLinks   = request.getParameter("enablePublicLinks") != null ? true:false;
			boolean allowBrowser = request.getParameter("allowBrowserSwitching") != null ? true:false;
			boolean enableNotes  = request.getParameter("enableNotes") != null ? true:false;
			
			// The "All Unassigned" choice, in any letter case, is stored as an empty string.
			if(httpIP.equalsIgnoreCase("All Unassigned")){
				httpIP = "";			
			}

			if (!AppConfig.getInstance().setConfigValue("httpIP", httpIP)){
				AppConfig.getInstance().addConfigValue("httpIP", httpIP, (short) 1);
			}

			if (!AppConfig.getInstance().setConfigValue("useSSLForPublicLinks", String.valueOf(useSSL))){
				AppConfig.getInstance().addConfigValue("useSSLForPublicLinks", String.valueOf(useSSL), (short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue("enablePublicLinks", String.valueOf(allowLinks))){
				AppConfig.getInstance().addConfigValue("enablePublicLinks", String.valueOf(allowLinks), (short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue("allowBrowserSwitching", String.valueOf(allowBrowser))){
				AppConfig.getInstance().addConfigValue("allowBrowserSwitching", String.valueOf(allowBrowser), (short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue("enableNotes", String.valueOf(enableNotes))){
				AppConfig.getInstance().addConfigValue("enableNotes", String.valueOf(enableNotes), (short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue("userHomeRoot", userHomeRoot)){
				AppConfig.getInstance().addConfigValue("userHomeRoot", userHomeRoot, (short) 1);
			}
			
			// Nothing is persisted before this call. If an earlier step throws
			// InvalidInputException, this call is skipped.
			AppConfig.getInstance().saveConfig();
			
			request.setAttribute("errorMessage", "Parameters saved successfully");

		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			// Failure text goes into the same errorMessage attribute as the success text.
			request.setAttribute("errorMessage", "ERROR: Unable to save settings. " + e.getMessage());
		}
		
		// The redirect happens on both outcomes, and handle always returns true.
		worker.redirect("aconfig", request, response);
		return true;
	}
}
