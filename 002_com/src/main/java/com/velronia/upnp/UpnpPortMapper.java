/*
 * addPortMapping finds the router on first use, asks it to forward a port and records each
 * accepted port; shutdown removes the recorded ones and resets, so the next call searches again.
 * All public methods are synchronized on the one instance, so the search runs at most once per
 * cycle even with concurrent callers.
 */
package com.velronia.upnp;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;

/**
 * Opens TCP ports on the router (the Internet gateway device found through UPnP) and closes them
 * again on shutdown. The router is looked for once until the next shutdown. Errors are logged, never
 * thrown: without a router nothing is mapped.
 */
public final class UpnpPortMapper {

	private static UpnpPortMapper instance = null;

	private GatewayDevice gateway = null;
	private boolean searched = false;
	private final List<Integer> mappedPorts = new ArrayList<Integer>();

	private UpnpPortMapper() {
	}

	public static synchronized UpnpPortMapper getInstance() {
		if (instance == null) {
			instance = new UpnpPortMapper();
		}
		return instance;
	}

	private GatewayDevice findGateway() throws Exception {
		if (!searched) {
			// Marked before discovery, so a search that fails or finds nothing is not repeated:
			// later calls get the null gateway straight away.
			searched = true;
			GatewayDiscover discover = new GatewayDiscover();
			discover.discover();
			gateway = discover.getValidGateway();
		}
		return gateway;
	}

	/**
	 * Maps the external port to the same port of the given local address.
	 * @return true if the router took the mapping
	 */
	public synchronized boolean addPortMapping(String localIp, int port, String description) {
		try {
			GatewayDevice device = findGateway();
			if (device == null) {
				LoggingFW.log(30000, this, "No UPnP router found. Port " + port + " is not mapped.");
				return false;
			}
			// The same number is used outside and inside; a port mapped twice is recorded twice.
			if (device.addPortMapping(port, port, localIp, "TCP", description)) {
				mappedPorts.add(port);
				return true;
			}
			LoggingFW.log(30000, this, "The router refused to map port " + port);
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to map port " + port + " through UPnP. " + e.getMessage());
		}
		return false;
	}

	/**
	 * Removes the mappings made since the start.
	 */
	public synchronized void shutdown() throws Exception {
		if (gateway != null) {
			// A delete that throws leaves the method before the reset below, so the list, gateway
			// and search flag stay as they were.
			for (Integer port : mappedPorts) {
				gateway.deletePortMapping(port, "TCP");
			}
		}
		mappedPorts.clear();
		gateway = null;
		searched = false;
	}
}
