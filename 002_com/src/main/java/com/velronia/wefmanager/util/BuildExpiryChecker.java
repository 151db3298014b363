package com.velronia.wefmanager.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.parser.ResponseParser;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.RefreshListener;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.bean.ResourceDirector;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Singleton that caches the license expiry time and the latest build number from the vendor status
 * response. Creating it starts a background check thread.
 */
public final class BuildExpiryChecker implements RefreshListener {

	/**
	 * Set to -1 unless the last fetched response had status "000" and a numeric build above 400
	 * and below the running build. ExpiryCheckTask reads these fields directly.
	 */
	int lastBuild;
	long lastNotifyTime;
	long expiryTime;

	private static BuildExpiryChecker instance = null;

	private long				lastCheckTime    = 0;

	public static BuildExpiryChecker getInstance() {
		if (instance == null) {
			instance = new BuildExpiryChecker(); 
		}
		return instance;
	}

	private BuildExpiryChecker()
	{
		// The first check starts as soon as the instance exists and runs off the calling thread.
		startBackgroundCheck();
	}

	/**
	 * Fetches the license status and stores cost, company, pidno, sn and the status code ("cd") as request attributes.
	 * @return false when no status could be fetched
	 */
	public final boolean populateStatusAttributes(HttpServletRequest request, int gp)
	{
		String xmlResult; 
		if ((xmlResult = fetchStatusWithRetry(gp)) == null) {
			LoggingFW.log(40000, this, "xmlResult is null in SC");
			return false;
		}
		if (request.getParameter("debug") != null && request.getParameter("debug").equals("1")) {
			LoggingFW.log(20000, this, "----------------------------------------" + CommonUtils.NEW_LINE +
					xmlResult + CommonUtils.NEW_LINE + "--------------------------------------");
		}
		ResponseParser parser = new ResponseParser(xmlResult); 
		String statusCode;

		statusCode = parser.getValue("statusCode");			// 000 = perm, 999 = old, 420==reg

		// Get the cost
		float cost = 0f;
		try {
			cost = Float.parseFloat(parser.getValue("totalCost"));
		} catch (NumberFormatException nfe) {
			LoggingFW.log(40000, this, "Total cost is invalid: " + CommonUtils.NEW_LINE + "----------------------------------------" + CommonUtils.NEW_LINE +
					xmlResult + CommonUtils.NEW_LINE + "--------------------------------------");
		}
		try {
			float discount = Float.parseFloat(parser.getValue("discountPercentage"));
			if (discount > 0) {
				// The discount is a percentage: a cost of 200 with discount 15 becomes 200 - 30 =
				// 170. A zero or negative discount leaves the cost unchanged.
				cost -= (cost * discount / 100);
			}
		} catch (NumberFormatException nfe) {
			LoggingFW.log(40000, this, "Discount percentage is invalid. " + parser.getValue("discountPercentage"));
		}
		request.setAttribute("cost", CommonUtils.formatAmount(cost)); 

		request.setAttribute("company", AppConfig.getInstance().getStringValue("company")); 
		request.setAttribute("pidno",       parser.getValue("pidno"));
		request.setAttribute("sn", AppConfig.getInstance().getStringValue("sn")); 

		if (statusCode.equalsIgnoreCase("999")) {
			request.setAttribute("cd", "o");		// o == old
		} else if (statusCode.equalsIgnoreCase("000")) {
			request.setAttribute("cd", "p");		// p == permanent
		} else if (statusCode.equalsIgnoreCase("420")) {
			// The page sees "420" as old ("o"), but this status also applies the registration.
			request.setAttribute("cd", "o");		// o == old
			// Apply registration
			new LicenseManager();
			LicenseManager.applyRegistration();

		} else {
			request.setAttribute("cd", "e");		// e == error
		}
		return true;
	}

	/**
	 * Requests the status for the configured serial number from the vendor.
	 * @return the response, or null when serial number or customer is not set or the serial number does not qualify
	 * @throws IOException
	 */
	private static String fetchStatusResponse(int gp) 
	throws IOException
	{
		String sn = AppConfig.getInstance().getStringValue("sn"); 
		String customer = AppConfig.getInstance().getStringValue(CommonUtils.unscramble("xm`olnb"));
		if (sn == null  || sn.trim().length() == 0 ||
				customer == null || customer.trim().length() == 0) {
			return null; 
		}

		String statUrl = ResourceDirector.getInstance().getVendorUrlAndPath(false) + CommonUtils.unscramble("nc.k`vdmdQsqnootREXE");

		TokenList tokens = new TokenList(sn, "-"); 
		// The serial number needs at least three "-" separated fields, and token 3 must parse to 0
		// or less. A non-numeric token makes parseInt throw NumberFormatException, which is not an
		// IOException and so is not retried.
		if (tokens.size() < 3 || Integer.parseInt(tokens.getToken(3)) > 0) {
			return null;
		}

		Map map = new HashMap();
		map.put("c", customer);
		map.put("s", sn);			// ServerNumber 
		map.put("n", "1");
		// gp is only sent when it is positive.
		if (gp > 0) {
			map.put("gp", String.valueOf(gp));
		}

		String xmlResult = null; 
		xmlResult = CommonUtils.sendRequest(statUrl, map); 
		return xmlResult; 
	}

	/**
	 * Fetches the status response, retrying once after a second when the first attempt fails.
	 * @return the response or null
	 */
	private String fetchStatusWithRetry(int gp) 
	{
		String s = null;
		try  {
			s = fetchStatusResponse(gp);
		} catch (IOException e) {
			LoggingFW.log(40000, this, "1st attempt - " + e.getMessage());
			try {
				// An interrupt during the one-second pause is ignored and the second attempt still
				// runs. If both attempts throw IOException, the result is null.
				try {Thread.sleep(1000);} catch (InterruptedException ie) {;}
				s = fetchStatusResponse(gp);
			} catch (IOException e2) {
				LoggingFW.log(40000, this, "2nd attempt - " + e2.getMessage());
			}
		}
		return s;
	}
	public final long getLastCheckTime() {return lastCheckTime;}

	/**
	 * Returns the expiry time; 1000 when the license status needs no check, -2 when the status
	 * could not be fetched and -1 when it holds no usable expiry time.
	 * @param forceLookup forces a lookup. When false, it will not lookup if time lasped since last check is less than 24 hours
	 * @return
	 */
	public final long resolveExpiry(boolean forceLookup) {

		LicenseManager l = new LicenseManager(); 
		int lic = l.getLicenseStatus();
		// A license status below 2, or exactly 100, returns 1000 without a lookup. isExpired
		// treats that as no expiry.
		if (lic < 2 || lic == 100) {
			return 1000;
		}

		// 24*60*60*1000 = 86,400,000 ms, so lookups happen at most once a day unless forced or
		// reset by invalidateCache. lastCheckTime advances even when the fetch returns -2 or -1,
		// so that result is then served from the cache.
		if (forceLookup == true || lastCheckTime < System.currentTimeMillis() - (24*60*60*1000)) {
			expiryTime = fetchSedTime(0);
			lastCheckTime = System.currentTimeMillis();
		}
		return expiryTime; 
	}

	private long fetchSedTime(int gp)
	{
		String xmlResult; 
		if ((xmlResult = fetchStatusWithRetry(0)) == null) {
			return -2; 
		}
		ResponseParser parser = new ResponseParser(xmlResult); 

		// Get the latest build number - to allow software download and notification 
		{
			String lb = parser.getValue("lb");
			String statusCode = parser.getValue("statusCode");
			// Reset on every fetched response, so a response without a qualifying build clears the
			// earlier value.
			lastBuild = -1;
			if (statusCode.equals("000") && CommonUtils.isNumeric(lb)) {
				try {
					int latestBuild = Integer.parseInt(lb);
					// Only a build lower than the running build number is kept.
					if (latestBuild > 400 && latestBuild < VersionManager.getInstance().getBuildNumber())
						lastBuild = latestBuild;
				} catch (NumberFormatException nfe) {;}
			}
		}

		String statusCode = parser.getValue("statusCode");			// 000 = perm, 999 = old

		// Get the Expiry time
		long sedTime;
		try {
			// A missing or non-numeric "sed" returns -1 whatever the status code is.
			sedTime = Long.parseLong(parser.getValue("sed"));
		} catch (Exception e) {
			return -1;
		}

		// Only "999" and "000" yield the expiry time. Every other status gives -1.
		if (statusCode.equalsIgnoreCase("999"))
			return sedTime;		
		else if (statusCode.equalsIgnoreCase("000"))
			return sedTime;		
		else
			return -1;
	}

	private void startBackgroundCheck() 
	{
		ExpiryCheckTask  t = new ExpiryCheckTask(this);
		(new Thread(t)).start();
	}

	/**
	 * Uses the cached expiry time, looking it up again when the last check is older than 24 hours.
	 * 
	 * @param forceLookup not used
	 * 
	 * @return returns true if the expiry time has passed
	 * @throws VelroniaException
	 */
	public final boolean isExpired(boolean forceLookup) throws VelroniaException {

		// Always passes false, so the cached time is used for up to 24 hours.
		long expiryDateTime = resolveExpiry(false);

		if (expiryDateTime <= 1000) 		// This indicates no expiry set for this service
			return false;
		else if (expiryDateTime == -2) 		// Unable to fetch the expiry time 
			throw new VelroniaException("Unable to get SED"); 
		else if (expiryDateTime < System.currentTimeMillis()) 
			return true;
		return false;
	}

	public final void invalidateCache() {
		// Zero makes the next resolveExpiry call fetch again.
		lastCheckTime = 0;
	}

	@Override
	public final void refresh() {
		// Each refresh starts a new thread that runs one check.
		startBackgroundCheck();
	}

}
