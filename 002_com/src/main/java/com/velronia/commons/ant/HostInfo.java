/*
 * Looks up the local machine's name on every call, without caching. A lookup failure becomes an
 * empty string plus a warning log rather than an exception.
 */
package com.velronia.commons.ant;

import com.velronia.commons.util.logging.LoggingFW;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The name of the machine this server runs on.
 */
public final class HostInfo {

	private HostInfo() {
	}

	/**
	 * @param canonical true for the fully qualified name
	 * @return the host name, or "" when it cannot be found
	 */
	public static String getHostName(boolean canonical) {
		try {
			InetAddress local = InetAddress.getLocalHost();
			// The canonical form may need a reverse lookup, and it falls back to the address text
			// when no name is found.
			return canonical ? local.getCanonicalHostName() : local.getHostName();
		} catch (UnknownHostException e) {
			LoggingFW.log(30000, "HostInfo", "Unable to find the host name. " + e.getMessage());
			// Callers must handle "", because no exception leaves this method.
			return "";
		}
	}
}
