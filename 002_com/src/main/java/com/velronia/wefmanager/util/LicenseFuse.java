/*
 * Keeps the "fuse" config value from being later than a run time stored in the user preferences.
 * On first use both values are seeded with the current time; later runs lower the fuse to the
 * stored run time when the fuse is ahead. saveTimestamp overwrites the stored run time that the
 * next construction compares against.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.util.prefs.Preferences;

/**
 * Keeps the stored "fuse" value no later than the last run time 
 * recorded in the user preferences.
 */
public final class LicenseFuse 
{
	/**
	 * The preference key is built once, from a scrambled literal passed through
	 * CommonUtils.unscramble.
	 */
	private static final String prefKey = CommonUtils.unscramble( "drtecb.ossg.fqn");
	
	/**
	 * Default constructor
	 */
	public LicenseFuse() {
		try	{
			final String fuseStr = AppConfig.getInstance().getStringValue( "fuse", "-1");
			long expiryDate = Long.parseLong( fuseStr);
			long lastRunDate = getLastRunTime();

			/* first run, set key */
			if( expiryDate == -1) {
				// -1 is the default when no fuse is stored. When setConfigValue returns false, the
				// entry is added instead. The local expiryDate stays -1, so the comparison below
				// does nothing on this run.
				if( ! AppConfig.getInstance().setConfigValue( "fuse", String.valueOf( System.currentTimeMillis()))) {
					AppConfig.getInstance().addConfigValue( "fuse", String.valueOf( System.currentTimeMillis()), (short) 2);
				}
				AppConfig.getInstance().saveConfig();
			}
			
			// Example: a fuse of 2000 with a stored run time of 1500 is rewritten to 1500; a fuse
			// of 1200 is left alone.
			if( expiryDate > lastRunDate) {
				if( ! AppConfig.getInstance().setConfigValue( "fuse", String.valueOf( lastRunDate))) {
					AppConfig.getInstance().addConfigValue( "fuse", String.valueOf( lastRunDate), (short) 2);
				}
				AppConfig.getInstance().saveConfig();
			}
		}
		catch( InvalidInputException ex) {
			LoggingFW.log( 40000, this, "Unable to set fuse value.");
		}
	}

	/**
	 * Returns the last run time kept in the user preferences, 
	 * storing the current time first if none is stored yet
	 */
	private static long getLastRunTime() {
		final Preferences prefs = Preferences.userRoot();
		final String key = prefKey;
		final String lastRunTimeDftVal = "0";
		String lastRunTimeStr = prefs.get( key, lastRunTimeDftVal);
		final String nowStr = "" + System.currentTimeMillis();
		try {
			// A missing or "0" value counts as none: the current time is stored and returned.
			if (lastRunTimeStr == null || lastRunTimeStr.equals(lastRunTimeDftVal)) {
				prefs.put(key, nowStr);
				return Long.parseLong(nowStr);
			} 
			else {
				return Long.parseLong(lastRunTimeStr);
			}
		}
		catch (Exception ex) {
			// An unparsable stored value yields the current time and leaves the stored value as it
			// is.
			return System.currentTimeMillis();
		}
	}

	public static void saveTimestamp() {
		final Preferences prefs = Preferences.userRoot();
		final String key = prefKey;
		final String value = "" + System.currentTimeMillis();
		prefs.put( key, value);
	}
}
