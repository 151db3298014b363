/*
 * A shared singleton that gives access to resetting the DNS context cache.
 */
package com.velronia.commons.util.net;

/**
 * The network settings that look-ups depend on.
 */
public final class NetworkState {
	private static final NetworkState instance = new NetworkState();

	public static NetworkState getInstance() {
		return instance;
	}

	/**
	 * Makes the next DNS look-up read this machine's DNS configuration again.
	 */
	public void refresh() {
		// Clears the cached contexts, so the next look-up builds new ones.
		DnsResolver.reset();
	}
}
