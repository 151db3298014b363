/*
 * Scans the network interfaces for an IPv4 address, preferring a private one, and never throws.
 * Listing errors are logged and the result falls back. getLocalIpAddress is an alias with the same
 * result.
 */
package com.velronia.commons.ant;

import com.velronia.commons.util.logging.LoggingFW;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * The address of this machine on its local network.
 */
public final class NetUtils {

	private NetUtils() {
	}

	/**
	 * The first IPv4 address of a running, non-loopback interface (a private address first);
	 * "127.0.0.1" when there is none.
	 */
	public static String getLocalIPAddress() {
		// Holds the first usable IPv4 address outside the private ranges, as a fallback in case no
		// private address turns up.
		String other = null;
		try {
			// getNetworkInterfaces can return null when the machine reports no interfaces, hence
			// the null test in the loop condition.
			for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements();) {
				NetworkInterface ni = (NetworkInterface) e.nextElement();
				// Interfaces that are down or loopback are skipped; isUp can throw
				// SocketException, which is caught below.
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (Enumeration a = ni.getInetAddresses(); a.hasMoreElements();) {
					InetAddress addr = (InetAddress) a.nextElement();
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
						// A private (site-local) address ends the search at once, even if a public
						// one was seen on an earlier interface.
						if (addr.isSiteLocalAddress()) {
							return addr.getHostAddress();
						}
						// Only the first non-private address is remembered.
						if (other == null) {
							other = addr.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException e) {
			// Addresses collected before the failure are still used by the return below.
			LoggingFW.log(30000, "NetUtils", "Unable to list the network interfaces. " + e.getMessage());
		}
		// With no suitable address at all, the loopback text is returned.
		return other != null ? other : "127.0.0.1";
	}

	public static String getLocalIpAddress() {
		return getLocalIPAddress();
	}
}
