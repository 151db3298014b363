/*
 * Derives an edition number from the stored serial number and company, and supports the trial and
 * registration flows around it. getLicenseStatus and its three aliases re-read config and re-check
 * the pair on every call, so their results follow config changes at once. checkLicenseKey reads
 * the edition from the serial's shape and then also requires SerialIssuer.hasIssued for the pair.
 * applyRegistration fetches a new serial and stores it only when that same check passes.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * License status of this install, read from the stored serial number ("sn") and company.
 * Status: 0 = not registered or invalid, 1 = Personal, 2 = Professional, 3 and above = Enterprise,
 * 100 = evaluation. Trial days are counted from the "fuse" time that LicenseFuse keeps.
 */
public class LicenseManager {

	/** Length of the trial, in days from the "fuse" time */
	static final int TRIAL_DAYS = 30;

	/**
	 * One day in milliseconds, kept long so that TRIAL_DAYS * DAY, about 2.6 billion, does not
	 * overflow an int.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * @return the status of the stored serial number and company
	 */
	public int getLicenseStatus() {
		return checkLicenseKey(AppConfig.getInstance().getStringValue("sn", ""), 
				AppConfig.getInstance().getStringValue("company", ""));
	}

	public int getLicenseType() {
		return getLicenseStatus();
	}

	public int getLicenseLevel() {
		return getLicenseStatus();
	}

	public int getEdition() {
		return getLicenseStatus();
	}

	/**
	 * Checks a serial number for a company.
	 * A serial number has 31 characters (character 16 gives the edition: '2' Professional, otherwise Personal)
	 * or 41 characters in six '-' separated tokens (token 2 gives the edition). It is valid only when the 
	 * maker has issued it to that company.
	 * @return 0 when the pair is not valid, otherwise the license status it gives
	 */
	public int checkLicenseKey(String sn, String company) {
		// A null or blank serial or company gives 0 before any parsing.
		if (sn == null || company == null || sn.trim().length() == 0 || company.trim().length() == 0) {
			return 0;
		}
		sn = sn.trim();
		int status = 0;
		// Any length other than 31 or 41, or a 41-character serial that does not split into
		// exactly six tokens, leaves status at 0 and so returns 0.
		if (sn.length() == 31) {
			status = sn.charAt(15) == '2' ? 2 : 1;
		} else if (sn.length() == 41) {
			TokenList tokens = new TokenList(sn, "-");
			if (tokens.size() == 6) {
				status = getEditionCode(tokens.getToken(1));
			}
		}
		if (status <= 0 || ! SerialIssuer.hasIssued(sn, company.trim())) {
			return 0;
		}
		return status;
	}

	/**
	 * @return the edition code held by the leading digits of a serial number token, 0 when it holds none
	 */
	private static int getEditionCode(String token) {
		int code = 0;
		// Reads at most the first three characters and stops at the first non-digit: "2AB" gives
		// 2, "1005" gives 100 and "X12" gives 0.
		for (int i = 0; i < token.length() && i < 3 && Character.isDigit(token.charAt(i)); i++) {
			code = code * 10 + Character.digit(token.charAt(i), 10);
		}
		return code;
	}

	/**
	 * @param token the second token of a 41 character serial number
	 * @return the edition name of that token
	 */
	public String describeLicense(String token) {
		int code = getEditionCode(token);
		if (code == 100) {
			return "Evaluation";
		} else if (code >= 3) {
			return "Enterprise";
		} else if (code == 2) {
			return "Professional";
		} else if (code == 1) {
			return "Personal";
		}
		return "N/A";
	}

	/**
	 * @return the most users the license allows, 0 when it sets no limit
	 */
	public int getMaxUsers() {
		int status = getLicenseStatus();
		if (status == 1) {
			return 1;
		} else if (status == 2) {
			return 10;
		}
		// Any other status, 0 included, returns 0.
		return 0;
	}

	/**
	 * Days left in the trial, counted from the "fuse" time: above 0 during the trial, below 0 once it is over.
	 */
	public static int getDaysSinceInstall() {
		long fuse;
		try {
			new LicenseFuse();
			fuse = Long.parseLong(AppConfig.getInstance().getStringValue("fuse", "-1").trim());
		} catch (NumberFormatException nfe) {
			return -1;
		}
		// A missing value reads as -1 and an unparsable one is caught, so both give -1, as does 0.
		if (fuse <= 0) {
			return -1;
		}
		long left = fuse + TRIAL_DAYS * DAY - System.currentTimeMillis();
		if (left >= 0) {
			// Whole days are rounded up and capped at TRIAL_DAYS: 1.5 days left gives 2, and
			// exactly 0 ms left gives 0.
			return (int) Math.min(TRIAL_DAYS, (left + DAY - 1) / DAY);
		}
		// Past the end the count runs down from -1: 1 ms over gives -1, and 1.5 days over gives
		// -2.
		return (int) (left / DAY) - 1;
	}

	/**
	 * Fetches the registration of the stored company and serial number from the maker's registration
	 * server ("velroniaUrl"), and stores the serial number it returns when that passes checkLicenseKey.
	 */
	public static void applyRegistration() {
		String company = AppConfig.getInstance().getStringValue("company", "").trim();
		String sn = AppConfig.getInstance().getStringValue("sn", "").trim();
		// Without a company nothing is fetched; an empty serial is still sent.
		if (company.length() == 0) {
			return;
		}
		try {
			String url = AppConfig.getInstance().getStringValue("velroniaUrl") + "SynaMan.do?company=" + URLEncoder.encode(company, "UTF-8") +
				"&sn=" + URLEncoder.encode(sn, "UTF-8") + "&vr=2";
			String newSn = CommonUtils.fetchUrl(url);
			// The check uses the stored company, so a serial issued for another company is not
			// saved.
			if (newSn == null || newSn.toLowerCase().startsWith("error") || new LicenseManager().checkLicenseKey(newSn, company) == 0) {
				LoggingFW.log(30000, LicenseManager.class, "Registration not applied");
				return;
			}
			AppConfig.getInstance().setConfigValue("sn", newSn.trim());
			AppConfig.getInstance().saveConfig();
		} catch (VelroniaException e) {
			LoggingFW.log(40000, LicenseManager.class, e.getMessage());
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, LicenseManager.class, e.getMessage());
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, LicenseManager.class, e.getMessage());
		}
	}
}
