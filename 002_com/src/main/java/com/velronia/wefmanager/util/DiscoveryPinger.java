/*
 * Registers itself with the task scheduler through start, and on each scheduler run calls the
 * discovery server's ping operation with the stored sub-domain, client id and port. Nothing is
 * sent until the wizard is complete and a domain is stored. A successful ping holds off unforced
 * ones for MIN_GAP, and ping is synchronized, so a forced call and a scheduler run never overlap.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.parser.ResponseParser;
import com.velronia.commons.util.scheduling.ScheduledTask;
import com.velronia.commons.util.scheduling.TaskScheduler;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.handler.Discovery;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the sub-domain registered with the discovery server pointing at this machine: once the
 * discovery wizard is complete, each run of the task scheduler tells the discovery server that
 * the sub-domain is alive, and the server takes the address the call comes from.
 */
public final class DiscoveryPinger implements ScheduledTask {

	private static DiscoveryPinger instance = null;

	/** No ping within a minute of the last one (the ttl the sub-domain is registered with), unless forced. */
	private static final long MIN_GAP = 60000;

	/**
	 * Set only after a successful reply, so a refused or failed ping is tried again on the next
	 * run; starting at 0 lets the first ping through.
	 */
	private long lastPing = 0;

	private DiscoveryPinger() {
	}

	public static synchronized DiscoveryPinger getInstance() {
		if (instance == null) {
			instance = new DiscoveryPinger();
		}
		return instance;
	}

	/**
	 * Adds the pinger to the task scheduler.
	 */
	public static void start() {
		TaskScheduler.getInstance().addTask(getInstance());
	}

	public void execute(boolean force) {
		ping(force);
	}

	public String getName() {
		return "DiscoveryPinger";
	}

	/**
	 * Pings the discovery server if the wizard is complete. Errors are logged, never thrown.
	 * @param force ping even if the last ping was less than a minute ago
	 */
	public synchronized void ping(boolean force) {
		AppConfig config = AppConfig.getInstance();
		String domain = config.getStringValue(Discovery.CV_DISCOVERY_DOMAIN, "");
		if (!config.getBooleanValue(Discovery.CV_DISCOVERY_WIZ_COMPLETE) || domain.length() == 0) {
			return;
		}
		// Example: after a success at time t, an unforced call at t + 30 s returns at once, and
		// one at t + 61 s pings.
		if (!force && System.currentTimeMillis() - lastPing < MIN_GAP) {
			return;
		}
		// Domain and id are URL-encoded; the stored port is sent as a number, 80 when none is set.
		String url = Discovery.getDiscoveryHost() + "app?operation=ping&sd=" + URLEncoder.encode(domain, StandardCharsets.UTF_8)
				+ "&ci=" + URLEncoder.encode(config.getStringValue(Discovery.CV_DISCOVERY_ID, ""), StandardCharsets.UTF_8)
				+ "&pr=" + config.getIntValue(Discovery.CV_DISCOVERY_PORT, 80);
		try {
			ResponseParser reply = new ResponseParser(CommonUtils.fetchUrl(url));
			// Only a parsed reply with success=true counts; any other reply is logged together
			// with its message value.
			if (reply.isParsed() && reply.getValue("success").equals("true")) {
				lastPing = System.currentTimeMillis();
				LoggingFW.log(10000, this, "Discovery server updated for " + domain);
			} else {
				LoggingFW.log(30000, this, "Discovery server refused the update for " + domain + ": " + reply.getValue("message"));
			}
		} catch (VelroniaException e) {
			LoggingFW.log(30000, this, "Unable to reach the discovery server. " + e.getMessage());
		}
	}
}
