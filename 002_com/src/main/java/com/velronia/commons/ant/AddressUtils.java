/*
 * Two static checks on host values. One turns a configured binding address into display text. The
 * other resolves a name and asks whether any of its addresses belongs to this machine. Neither
 * throws, and lookup failures count as not local.
 */
package com.velronia.commons.ant;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Helpers for the addresses the server binds to.
 */
public final class AddressUtils {

	private AddressUtils() {
	}

	/**
	 * The binding address as the configuration pages show it: blank means "All Unassigned".
	 */
	public static String formatBindingAddress(String address) {
		// Null, empty and all-blank values all show as "All Unassigned"; anything else is shown
		// with its surrounding white space removed.
		return address == null || address.trim().length() == 0 ? "All Unassigned" : address.trim();
	}

	/**
	 * True if the host name or address points to this machine.
	 */
	public static boolean isLocalAddress(String host) {
		// Blank input returns early, so no name lookup is made for it.
		if (host == null || host.trim().length() == 0) {
			return false;
		}
		try {
			// Resolving may query DNS and take time. One matching address is enough, whether it is
			// loopback, the wildcard address, or one bound to a network interface of this machine.
			InetAddress[] addresses = InetAddress.getAllByName(host.trim());
			for (int i = 0; i < addresses.length; i++) {
				if (addresses[i].isLoopbackAddress() || addresses[i].isAnyLocalAddress()
						|| NetworkInterface.getByInetAddress(addresses[i]) != null) {
					return true;
				}
			}
		} catch (UnknownHostException e) {
			// A name that does not resolve is treated as remote rather than reported.
			return false;
		} catch (SocketException e) {
			return false;
		}
		return false;
	}
}
