/*
 * Blanks sn and company and saves config; afterwards getLicenseStatus returns 0, because
 * checkLicenseKey rejects a blank pair.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

/**
 * Clears the stored registration (serial number and company), so the install is unregistered again.
 */
public final class ResetUtility {

	public static void reset() {
		try {
			AppConfig.getInstance().setConfigValue("sn", "");
			AppConfig.getInstance().setConfigValue("company", "");
			// Reached only when both values were set; an InvalidInputException skips the save and
			// is logged.
			AppConfig.getInstance().saveConfig();
			LoggingFW.log(30000, ResetUtility.class, "Registration cleared");
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, ResetUtility.class, e.getMessage());
		}
	}
}
