/*
 * Drives a setup wizard that registers this machine's name with a remote discovery service and
 * keeps the result in AppConfig. handle routes each request by the st parameter and the
 * discWizardCompleted flag. Before completion it walks page 1, a public IP check, the signup form
 * and a name availability check that ends in registration; after completion it only shows the
 * summary or unregisters. Every remote call goes through CommonUtils.fetchUrl with a query
 * appended to getDiscoveryHost, and the reply is read with ResponseParser. The public IP lookup is
 * cached in static fields shared by all requests, and registration writes the config keys that
 * showSummary and disableDiscovery later read back.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.ant.HostNameResolver;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.parser.ResponseParser;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.util.ConfigRefresher;

public class Discovery extends SynaManHandler {

	/**
	 * Config keys. disableDiscovery and showSummary spell the domain, ID and completion keys as
	 * string literals, so renaming a constant here means changing those strings too.
	 */
	public static final String CV_DISCOVERY_HOST = "DiscoveryHost";
	public static final String CV_DISCOVERY_DOMAIN = "discoveryDomain";
	public static final String CV_DISCOVERY_PORT = "discoveryPort";
	public static final String CV_DISCOVERY_WIZ_COMPLETE = "discWizardCompleted";
	public static final String CV_DISCOVERY_ID = "discoveryID";
	/**
	 * Static cache of the last successful public IP lookup, shared across all requests. The zero
	 * timestamp is always outside the two-minute window, so the first call always fetches.
	 */
	public static String lastPublicIP = ""; 
	public static long lastFetchedTime = 0L;  // When the public IP was fetched
	/**
	 * Written together with lastPublicIP and stays null until the first successful fetch.
	 */
	public static String lastPublicIPType;	             

	/**
	 * Base URL for every discovery call. Callers append "app?..." directly, so a configured value
	 * must end with a slash.
	 */
	public static String getDiscoveryHost() {
		return AppConfig.getInstance().getStringValue(CV_DISCOVERY_HOST, "http://filehub.example/");
	}

	/**
	 * Fetches the public IP and its type from the discovery host and caches them for two minutes, so that repeated
	 * calls do not query the discovery host each time.
	 * 
	 * @param sbIP receives the public IP
	 * @param sbIpType receives the IP type
	 * @return false if the public IP could not be determined
	 */
	public static boolean getPublicIPType(StringBuffer sbIP, StringBuffer sbIpType) {
		// See if we have a value available in cache - in which case return from cache
		long current = System.currentTimeMillis();
		// A cache hit needs a fetch within the last 120000 ms and a valid cached IP. For example,
		// after a fetch at t=1,000,000, a call at t=1,100,000 hits (the limit is 980,000), while a
		// call at t=1,130,000 refetches (the limit is 1,010,000).
		if(lastFetchedTime > (current - 2 * 60 * 1000) && lastPublicIP != null && CommonUtils.isValidIp(lastPublicIP)) {
			sbIP.append(lastPublicIP);
			sbIpType.append(lastPublicIPType);
		} else {
			String urlIpType = getDiscoveryHost()  + "app?operation=iptype";
			// Start as failure values and are replaced only when the reply parses as valid. An
			// unreachable host or a bad reply therefore leaves "Unknown", and the method returns
			// false.
			String publicIp = "Unknown";
			String publicIpType = "E";
			try {
				LoggingFW.log(10000, "com.velronia.wefmanager.handler.Discovery", "Fetching public IP");
				String response =  CommonUtils.fetchUrl(urlIpType);
				ResponseParser parser =  new ResponseParser(response);
				if(parser.isValid()) {
					publicIp = parser.getValue("ipAddress");
					publicIpType = parser.getValue("type"); 
				}
			} catch (VelroniaException e) {
				LoggingFW.log(40000, "com.velronia.wefmanager.handler.Discovery", e.getMessage());
			}	
			// Failure returns before the cache fields are touched, so the next call tries the
			// remote host again.
			if(publicIp.equals("Unknown"))
				return false;
			lastPublicIP = publicIp;
			lastPublicIPType = publicIpType;
			// The timestamp is taken after the fetch, so the two-minute window starts when the
			// answer arrived.
			lastFetchedTime = System.currentTimeMillis();
			sbIP.append(publicIp);
			sbIpType.append(publicIpType);
		}
		return true;
	}

	/**
	 * Looks up the public IP and its type and shows the second wizard page with the resulting public URL.
	 */
	public void checkForStaticDynamic() {
		StringBuffer sbIP = new StringBuffer();
		StringBuffer sbIpType = new StringBuffer();
		// Reached through st=step2. A failed lookup never builds a URL and leaves no request
		// attributes set.
		if(getPublicIPType(sbIP, sbIpType) == false) { // Display error that says common ports will not work.
			dispatchToJsp("PortBlocked.jsp");
			return;
		}
		StringBuilder sbOutsideUrl = new StringBuilder("http://").append(sbIP.toString());
		// Use the lower of the two configured HTTP ports; port 80 needs no suffix.
		int openPort = (int) AppConfig.getInstance().getLongValue("httpPort", -1);
		int openPort2 = (int) AppConfig.getInstance().getLongValue("httpPort2", -1);
		// A missing or non-positive port becomes 100000, which is above any valid port, so the
		// other port wins the comparison below.
		openPort = (openPort <= 0) ? 100000 : openPort;
		openPort2 = (openPort2 <= 0) ? 100000 : openPort2;
		// Worked cases: httpPort 8080 with httpPort2 unset gives ":8080". Ports 80 and 443 give no
		// suffix, because 80 is lower. Both unset give no suffix. Equal ports take httpPort2,
		// which is the same number.
		String appendMe = (openPort == 100000 && openPort2 == 100000) ? "" : (openPort < openPort2 ? (openPort == 80 ? "" : ":" + openPort) : (openPort2 == 80 ? "" : ":" + openPort2));
		sbOutsideUrl.append(appendMe);
		request.setAttribute("publicUrl", sbOutsideUrl.toString());
		request.setAttribute("publicIP", sbIP.toString());
		request.setAttribute("ipType", sbIpType.toString());
		dispatchToJsp("DiscoveryWizardPage2.jsp");
	}

	/**
	 * Unregisters this machine from the discovery service and clears the stored discovery settings.
	 */
	private void disableDiscovery() {
		// Reads the domain and client ID that handle stored at registration, and sends both in the
		// disable query.
		String domainName = AppConfig.getInstance().getStringValue("discoveryDomain");
		String clientID = AppConfig.getInstance().getStringValue("discoveryID");
		String urlDisable = getDiscoveryHost() + "app?pd=filehub.example&operation=disable&sd=" + domainName + "&ci=" + clientID ;
		try {
			String response =  CommonUtils.fetchUrl(urlDisable);
			ResponseParser parser =  new ResponseParser(response);
			if(parser.isValid()) {
				String success = parser.getValue("success");
				// Only an explicit "true" clears the settings. Resetting discWizardCompleted to
				// false makes the next handle call start the wizard again instead of showing the
				// summary.
				if(success.equals("true")) {
					AppConfig.getInstance().setConfigValue("discoveryDomain", "");
					AppConfig.getInstance().setConfigValue("discoveryID", "");
					AppConfig.getInstance().setConfigValue("discWizardCompleted", "false");
					AppConfig.getInstance().saveConfig();
					displayError("Success", "Discovery service has been disabled from this machine.");
				} else {
					LoggingFW.log(40000, this, "FileHub server did not return success when trying to remove a discovery host.");
					displayError("Error", "Unable to disable discovery server. Please try again later.");
				}
			} else {
				displayError("Error", "Unable to disable discovery server. Please try again later.");
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayError("Error", "Unable to disable discovery server. Please try again later.");
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayError("Error", "Unable to disable discovery server. Please try again later.");
		}
	}

	/**
	 * Shows the URL under which this machine is registered.
	 */
	private void showSummary() {
		String domainName = AppConfig.getInstance().getStringValue("discoveryDomain");
		// The stored domain is used as the sub-domain label of a fixed host.
		String discoveryUrl = "http://" + domainName + ".filehub.example";
		request.setAttribute("discoveryUrl", discoveryUrl);
		dispatchToJsp("DiscoverySummary.jsp");
	}

	@Override
	public boolean handle() {
		super.handle();
		// Set before routing, so every page dispatched below sees hideForms.
		request.setAttribute("hideForms", "true");
		// Once the wizard is completed, only st=disable does anything other than the summary, and
		// every other step value is ignored.
		boolean alreadyCompleted = AppConfig.getInstance().getBooleanValue(CV_DISCOVERY_WIZ_COMPLETE);
		String param = request.getParameter("st");
		if(alreadyCompleted) {
			if(param != null && param.equals("disable"))
				disableDiscovery();
			else 
				showSummary();
		} else {
			if(param != null && param.equals("step2")) {  // Static / Dynamic IP checking. Moves to step 2 on success
				checkForStaticDynamic();
			} else if(param != null && param.equals("signup")) {
				showSignup();
			} else if(param != null && param.equals("checkAvailability")) {
				String discoveryName = request.getParameter("oneword");
				// Rejects a null or blank name, or one whose trimmed form contains a space, such
				// as "my office". Any other character is left to the remote check.
				if(discoveryName == null || discoveryName.trim().length() == 0 || discoveryName.trim().indexOf(' ') >= 0) {
					request.setAttribute("errorMessage", "You must specify a one-word name, without any spaces or punctuations."); 
					showSignup();
					// Returns early after showing the signup form again, so no remote call is made
					// for a rejected name.
					return true;
				}
				String urlCheck = getDiscoveryHost() + "app?pd=filehub.example&operation=check&sd=" + discoveryName;
				try {
					String response =  CommonUtils.fetchUrl(urlCheck);
					ResponseParser parser =  new ResponseParser(response);
					if(parser.isValid()) {
						String available = parser.getValue("status");
						// Any status other than exactly "true" is treated as the name already
						// being taken.
						if(available.equals("true")) {
							// Go ahead for enrollment
							String domain = discoveryName;
							int port = 80;
							String host = request.getHeader("host");
							// Takes the port from the Host header. Comparing with the last ']'
							// stops an IPv6 literal's colons from counting: "myhost:8080" gives
							// 8080 and "[::1]:9000" gives 9000, while "[::1]" and "myhost" keep
							// 80.
							if(host != null && host.lastIndexOf(':') > Math.max(0, host.lastIndexOf(']')))  // has port #
								port = Integer.parseInt(host.substring(host.lastIndexOf(':') + 1));
							// A fresh random ID is sent as mg. It is then replaced by the clientID
							// in the reply, and that returned value is the one stored.
							String clientID = com.velronia.commons.util.CommonUtils.generateRandomId();
							String urlRegister = getDiscoveryHost() + "app?pd=filehub.example&ttl=60&pt=http&operation=register&mg=" + clientID + "&pr=" + port + "&sd=" + domain;
							try {
								response =  CommonUtils.fetchUrl(urlRegister);
								parser =  new ResponseParser(response);
								// The success value splits three ways: "true" stores the result,
								// "false" shows the service's message, and anything else shows the
								// internal error page.
								String suceess = parser.getValue("success");
								clientID = parser.getValue("clientID");
								String message = parser.getValue("message");
								if(suceess.equals("true")) {
									// Save returned data in the configuration.
									if(AppConfig.getInstance().setConfigValue(CV_DISCOVERY_ID, clientID) == false)
										AppConfig.getInstance().addConfigValue(CV_DISCOVERY_ID, clientID, (short) 1);
									if(AppConfig.getInstance().setConfigValue(CV_DISCOVERY_WIZ_COMPLETE, "true") == false) 
										AppConfig.getInstance().addConfigValue(CV_DISCOVERY_WIZ_COMPLETE, "true", (short) 4);
									if(AppConfig.getInstance().setConfigValue(CV_DISCOVERY_DOMAIN, domain) == false)
										AppConfig.getInstance().addConfigValue(CV_DISCOVERY_DOMAIN, domain, (short) 1);
									if(AppConfig.getInstance().setConfigValue(CV_DISCOVERY_PORT, String.valueOf(port)) == false)
										AppConfig.getInstance().addConfigValue(CV_DISCOVERY_PORT, String.valueOf(port), (short) 2);
									// All four keys are written before showSummary, which reads
									// discoveryDomain back from AppConfig. ConfigRefresher.refresh
									// runs only after the summary page is dispatched.
									AppConfig.getInstance().saveConfig();
									showSummary();
									ConfigRefresher.getInstance().refresh(false);
								} else if(suceess.equals("false")) {
									displayError("Error", "The FileHub server was not able to add the requested sub-domain. Please try again. Contact the support department if the problem persists. Actual message is:<br><br>"+message);
								} else {
									displayInternalServerError();
								}
							} catch (VelroniaException e) {
								LoggingFW.log(40000, this, e.getMessage(), e);
								displayInternalServerError();
							} catch (InvalidInputException e) {
								LoggingFW.log(40000, this, e.getMessage(), e);
								displayInternalServerError();
							} // try
						} else {
							request.setAttribute("errorMessage", "Sorry, this name is already taken. Please try another one.");
							showSignup();
						}
					} else {
						displayError("Error", "An error occurred while communicating with FileHub's web server. Please try again later.");
					}
				} catch (VelroniaException e) { // Discovery host not reachable, so show the page stating that ports are blocked.
					dispatchToJsp("PortBlocked.jsp");
				} // try
			} else if(param != null && param.equals("disable")) {
				disableDiscovery();
			} else {
				// A missing or unrecognised st value before completion starts the wizard at page
				// 1.
				dispatchToJsp("DiscoveryWizardPage1.jsp");
			}
		} // if(alreadyCompleted)
		return true;
	} // handle

	/**
	 * Shows the signup page with a host name suggested from the local machine name.
	 */
	private void showSignup() {
		// Builds the suggested name from the local host name, so "my_pc.local" becomes "my-pc". A
		// null or blank host name falls back to a fixed default.
		String hostName = HostNameResolver.getHostName(false);
		if(hostName == null || hostName.trim().length() == 0)
			hostName = "myHomeOffice";
		else {  // remove domain name
			int idx = hostName.indexOf('.');
			if(idx >= 0)
				hostName = hostName.substring(0, idx);
		}
		hostName = CommonUtils.replaceChars(hostName, "_", "-");
		request.setAttribute("suggestedHostName", hostName);
		dispatchToJsp("DiscoverySignup.jsp");
	}

} // class
