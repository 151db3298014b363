package com.velronia.commons.util.net;

import java.util.List;

/**
 * Finds the server that mail for a domain goes to.
 */
public final class MxLookup {
	private MxLookup() {
	}

	/**
	 * Returns the smart host when one is given, else the best mail exchanger of the domain, else
	 * (unless the system property use.ARec.whenMX.notfound is false) the domain's own address;
	 * null when there is none.
	 */
	public static String findMxHostBasedOnSmtp(String smartHost, String domain) {
		// A non-blank smart host always wins and is returned trimmed, with no DNS look-up.
		if (smartHost != null && smartHost.trim().length() > 0) {
			return smartHost.trim();
		}
		List list = DnsResolver.lookupMx("", domain);
		if (list.size() > 0) {
			// Through MxRecord.toString, this is the best exchanger's IP address, or its host name
			// when the address was not resolved.
			return list.get(0).toString();
		}
		// Any value other than "true" (compared ignoring case) turns the address fallback off.
		if (System.getProperty("use.ARec.whenMX.notfound", "true").equalsIgnoreCase("true")) {
			return DnsResolver.getInstance().lookupARecord("", domain);
		}
		return null;
	}
}
