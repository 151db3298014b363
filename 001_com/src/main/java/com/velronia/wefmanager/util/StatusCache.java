/*
 * Queries a remote vendor service for a status response and turns it into request attributes or an
 * expiry time. requestStatus builds the parameters from two configuration values and posts them,
 * requestStatusWithRetry tries up to twice, and ResponseParser reads the reply. The expiry time is
 * cached in expiryTime and refetched when forced, when the last check is over 24 hours old, or
 * after resetLastChecked. StatusRefreshTask does a non-forced refresh on a new thread at
 * construction and on each refresh call.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.parser.ResponseParser;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.RefreshListener;
import com.velronia.wefmanager.bean.ResourceDirector;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public final class StatusCache implements RefreshListener {
	private long expiryTime;
	private long lastCheckedAt = 0;
	private static StatusCache instance = null;

	public static StatusCache getInstance() {
		if (instance == null) {
			instance = new StatusCache();
		}
		return instance;
	}
	private StatusCache() {
		startRefreshThread();
	}
	/**
	 * Returns false only when no response was obtained; otherwise it sets cost, company, pidno, sn
	 * and cd on the request. Cost is totalCost less the discount percentage, e.g. 200 with 15
	 * gives 200 - 30 = 170. A totalCost that throws NumberFormatException counts as 0, and a
	 * discount that throws it or is not above zero is ignored.
	 */
	public final boolean setStatusAttributes(HttpServletRequest httpservletrequest, int p) {
		String s = requestStatusWithRetry(p);
		if (s == null)
			return false;
		ResponseParser parser = new ResponseParser(s);
		String s1 = parser.getValue("statusCode");
		float f2;
		try {
			f2 = Float.parseFloat(parser.getValue("totalCost"));
		} catch (NumberFormatException nfe) {
			f2 = 0;
		}
		try {
			float f3 = Float.parseFloat(parser.getValue("discountPercentage"));
			if (f3 > 0) {
				f2 -= (f2 * f3) / 100;
			}
		} catch (NumberFormatException nfe) {
			// Just log it
			LoggingFW.log(0x9c40, this, new StringBuilder("Discount percentage is invalid. ").append(parser.getValue("discountPercentage")).toString());
			float f3 = 0;
		}
		httpservletrequest.setAttribute("cost", CommonUtils.formatAmount(f2));
		httpservletrequest.setAttribute("company", AppConfig.getInstance().getStringValue("company"));
		httpservletrequest.setAttribute("pidno", parser.getValue("pidno"));
		httpservletrequest.setAttribute("sn", AppConfig.getInstance().getStringValue("sn"));
		// statusCode 999 gives cd o, 000 gives p, any other code gives e.
		if (s1.equalsIgnoreCase("999"))
			httpservletrequest.setAttribute("cd", "o");
		else if (s1.equalsIgnoreCase("000"))
			httpservletrequest.setAttribute("cd", "p");
		else
			httpservletrequest.setAttribute("cd", "e");
		return true;
	}
	/**
	 * Returns null without any request when sn or the second configuration value is blank, or when
	 * the token at index 3 of sn split on '-' parses above zero. Otherwise it posts c, s, n=1 and,
	 * for positive p, gp to the vendor URL plus a decoded path. An IOException from sendRequest
	 * propagates to the caller.
	 */
	private static String requestStatus(int p) throws IOException {
		String s1 = AppConfig.getInstance().getStringValue("sn");
		String s2 = AppConfig.getInstance().getStringValue(CommonUtils.decode("xm`olnb"));
		if ((s1 == null) || (s1.trim().length() == 0))
			return null;
		if ((s2 == null) || (s2.trim().length() == 0))
			return null;
		String s3 = ResourceDirector.getInstance().getVendorUrlAndPath(false);
		String s4 = CommonUtils.decode("nc.k`vdmdQsqnootREXE");
		String s5 = s3 + s4;
		String s7 = null;
		if (Integer.parseInt(new TokenList(s1, "-").getToken(3)) > 0)
			return null;
		HashMap hashmap = new HashMap();
		hashmap.put("c", s2);
		hashmap.put("s", s1);
		hashmap.put("n", "1");
		if (p > 0)
			hashmap.put("gp", String.valueOf(p));
		s7 = CommonUtils.sendRequest(s5, hashmap);
		return s7;
	}
	/**
	 * Makes at most two attempts. An IOException on the first is logged, then the call repeats
	 * after a one-second sleep, and a second failure is logged and leaves null. A null returned by
	 * requestStatus itself is not retried.
	 */
	private String requestStatusWithRetry(int pp) {
		String s = null;
		try {
			s = requestStatus(pp);
		} catch (IOException ex) {
			LoggingFW.log(0x9c40, this, new StringBuilder("1st attempt - ").append(ex.getMessage()).toString());
			try {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException interruptedexception) {
				}
				s = requestStatus(pp);
			} catch (IOException ex1) {
				LoggingFW.log(0x9c40, this, new StringBuilder("2nd attempt - ").append(ex1.getMessage()).toString());
			}
		}
		return s;
	}
	public final long getLastCheckedAt() {
		return lastCheckedAt;
	}
	/**
	 * License types below 2 or equal to 100 return 1000 at once, which isExpired treats as not
	 * expired. Since lastCheckedAt starts at 0, the first other call always fetches. lastCheckedAt
	 * is updated even when the fetch yields -1 or -2, so those values stay cached until the next
	 * check is due.
	 */
	public final long refreshExpiryTime(boolean checkEveryTime) {
		int i = new LicenseManager().getLicenseType();
		if ((i < 2) || (i == 100)) {
			return 1000L;
		}
		if (checkEveryTime || lastCheckedAt < (System.currentTimeMillis() - (24L * 60 * 60 * 1000))) {
			expiryTime = fetchExpiryTime(0);
			lastCheckedAt = System.currentTimeMillis();
		}
		return expiryTime;
	}
	/**
	 * Returns -2 when no response arrived. It returns -1 when sed fails to parse as a long or
	 * statusCode is neither 999 nor 000, and otherwise the sed value unchanged.
	 */
	private long fetchExpiryTime(int pp) {
		long lResultToReturn = -1;
		String s = requestStatusWithRetry(0);
		if (s == null) {
			return -2L;
		}
		ResponseParser parser = new ResponseParser(s);
		String s1 = parser.getValue("statusCode");
		long zed;
		try {
			String expiryInSeconds = parser.getValue("sed");
			zed = Long.parseLong(expiryInSeconds);
		} catch (Exception e) {
			return lResultToReturn;
		}
		if (s1.equalsIgnoreCase("999")) {
			lResultToReturn = zed;
		} else if (s1.equalsIgnoreCase("000")) {
			lResultToReturn = zed;
		}
		return lResultToReturn;
	}
	/**
	 * Each call starts a new thread that runs refreshExpiryTime(false) once.
	 */
	private void startRefreshThread() {
		StatusRefreshTask now = new StatusRefreshTask(this);
		new Thread(now).start();
	}
	/**
	 * Any value up to 1000 counts as not expired, including the -1 and -2 failure codes and the
	 * 1000 for exempt license types; larger values are compared with the current time in
	 * milliseconds.
	 */
	public final boolean isExpired(boolean cachedOnly) {
		long lTime = refreshExpiryTime(false);

		if (lTime <= 1000L) {
			return false;
		}
		if (lTime < System.currentTimeMillis()) {
			return true;
		}
		return false;
	}
	/**
	 * With lastCheckedAt at 0 the next refreshExpiryTime call fetches again, as on first use.
	 */
	public final void resetLastChecked() {
		lastCheckedAt = 0;
	}
	@Override
	public final void refresh() {
		startRefreshThread();
	}
}
