/*
 * An immutable record of one mail exchanger: its preference, its host and, when resolved, its IPv4
 * address.
 */
package com.velronia.commons.util.net;

/**
 * One mail exchanger of a domain.
 */
public final class MxRecord {
	private final int preference;
	private final String domain;
	private final String host;
	private final String ip;

	public MxRecord(int preference, String domain, String host, String ip) {
		this.preference = preference;
		this.domain = domain;
		this.host = host;
		this.ip = ip;
	}

	public int getPreference() {
		return preference;
	}

	public String getHostName() {
		return host;
	}

	/**
	 * The address to connect to: the IP address when it is known, else the host name.
	 */
	@Override
	public String toString() {
		// Lets callers use the record directly as a connect target, preferring the resolved IP.
		return ip != null ? ip : host;
	}
}
