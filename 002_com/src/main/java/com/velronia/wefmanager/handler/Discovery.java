/*
 * Runs the discovery service setup. A wizard finds this machine's public IP and port, lets the
 * user pick a one-word sub-domain, and checks and registers that sub-domain with the discovery
 * server over HTTP. A configuration mode then shows the resulting URL or disables the
 * registration. The wizard-complete config flag selects the mode, and the st parameter selects the
 * step within it. Registration data is kept in AppConfig and saved after each change, the last
 * public IP lookup is cached in static fields shared by all requests, and server replies are read
 * by key through ResponseParser.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.ant.HostInfo;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.parser.ResponseParser;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.util.DiscoveryPinger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Discovery extends SynaManHandler {

    /**
     * <p> Config key for the URL of the discovery server.
     */
    public static final String CV_DISCOVERY_HOST = "DiscoveryHost";

    /**
     * <p> Config key for the sub-domain registered with the discovery server.
     */
    public static final String CV_DISCOVERY_DOMAIN = "discoveryDomain";

    /**
     * <p> Config key for the local port registered with the discovery server.
     */
    public static final String CV_DISCOVERY_PORT = "discoveryPort";

    /**
     * <p> Config key telling whether the discovery wizard has been completed. Value could be true or false
     */
    public static final String CV_DISCOVERY_WIZ_COMPLETE = "discWizardCompleted";

    /**
     * <p> Config key for the client id returned by the discovery server.
     */
    public static final String CV_DISCOVERY_ID = "discoveryID";

    /**
     * <p> Last public IP fetched from the discovery server.
     */
    public static String lastPublicIP = "";

    /**
     * <p> Time at which the public IP was last fetched.
     */
    public static long lastFetchedTime = 0;
    /**
     * The type returned alongside lastPublicIP by the iptype operation; it is only handed out
     * together with the cached IP while the cache is fresh.
     */
    public static String lastPublicIPType;

    /**
     * <p> Returns the URL of the discovery server.
     */
    public static String getDiscoveryHost() {
        return AppConfig.getInstance().getStringValue(CV_DISCOVERY_HOST,
                "http://discovery.example/");
    }
    /**
     * Appends the public IP and its type to the two buffers and returns true, or returns false
     * without touching them when no IP can be obtained. Results are cached for two minutes, so a
     * call 90 seconds after a fetch reuses them and a call after 150 seconds fetches again. The
     * buffers are appended to, not cleared, so callers pass empty ones.
     */
    public static boolean getPublicIPType(StringBuffer ip, StringBuffer type) {
        // Maximum 2 minutes
        long now = System.currentTimeMillis();
        // 2 * 60000 ms is 120000 ms; a blank cached IP forces a new fetch even inside that window.
        if (lastFetchedTime > now - 2 * 60000
                && lastPublicIP != null && CommonUtils.isNotBlank(lastPublicIP)) {
            ip.append(lastPublicIP);
            type.append(lastPublicIPType);
            return true;
        }

        // fetch from the discovery server
        String url = getDiscoveryHost() + "app?operation=iptype";

        // These defaults remain when the fetch throws or the response is not parsed, and "Unknown"
        // then signals failure below.
        String ipp = "Unknown";
        String typ = "E";
        try {
            LoggingFW.log(10000, "com.velronia.wefmanager.handler.Discovery",
            "Fetching public IP");
            String response = CommonUtils.fetchUrl(url);
            ResponseParser util = new ResponseParser(response);
            if (util.isParsed()) {
                ipp = util.getValue("ipAddress");
                typ = util.getValue("type");
            }

        } catch (VelroniaException e) {
            LoggingFW.log(40000, "com.velronia.wefmanager.handler.Discovery", e.getMessage());
        }

        // On failure the cache is left as it was, so an expired cache stays expired and the next
        // call tries the server again.
        if (ipp.equals("Unknown")) {
            return false;
        }
        lastPublicIP = ipp;
        lastPublicIPType = typ;
        // The timestamp is taken after the fetch, so time spent waiting on the server does not
        // shorten the two-minute window.
        lastFetchedTime = System.currentTimeMillis();
        ip.append(lastPublicIP);
        type.append(typ);
        return true;
    }

    /**
     * Second wizard step: it shows PortBlocked.jsp when the public IP cannot be fetched; otherwise
     * it builds a public URL from the IP and the configured ports and shows
     * DiscoveryWizardPage2.jsp with the URL, IP and type.
     */
    public void checkForStaticDynamic() {
        StringBuffer sb = new StringBuffer();
        StringBuffer sb1 = new StringBuffer();
        boolean b = getPublicIPType(sb, sb1);
        if (!b) {
            this.dispatchToJsp("PortBlocked.jsp");
            return;
        }

        StringBuilder url = new StringBuilder("http://");
        url.append(sb.toString());
        int httpPort = AppConfig.getInstance().getIntValue("httpPort", -1);
        int httpsPort = AppConfig.getInstance().getIntValue("httpPort2", -1);

        // A missing or non-positive port becomes 100000, above any valid port number, so the
        // comparison below picks the other port.
        if (httpPort <= 0) {
            httpPort = 100000;
        }
        if (httpsPort <= 0) {
            httpsPort = 100000;
        }

        if (httpPort == 100000 && httpsPort == 100000) {
            // no ports
        } else if (httpPort < httpsPort) {
            // use the lower of the two ports
            if (httpPort != 80) {
                url.append(":");
                url.append(httpPort);
            }
        } else {

            // Also reached when both ports are equal, which gives the same number; port 80 is
            // never appended on either branch.
            if (httpsPort != 80) {
                url.append(":");
                url.append(httpsPort);
            }
        }

        request.setAttribute("publicUrl", url.toString());

        request.setAttribute("publicIP", sb.toString());
        request.setAttribute("ipType", sb1.toString());

        this.dispatchToJsp("DiscoveryWizardPage2.jsp");
    }

    /**
     * Asks the discovery server to disable this sub-domain and client id. Only a parsed reply with
     * success=true clears the stored domain and id, resets the wizard flag and saves, so the next
     * request shows the wizard again. Every other outcome shows the same error text and leaves the
     * config unchanged.
     */
    private void disableDiscovery() {
        String discoveryDomain = AppConfig.getInstance().getStringValue(
                CV_DISCOVERY_DOMAIN);
        String discoveryID = AppConfig.getInstance()
        .getStringValue(CV_DISCOVERY_ID);

        // Only the sub-domain is URL-encoded; the client id is appended as stored.
        String url = getDiscoveryHost() + "app?pd=" + "discovery.example" + "&operation=disable&sd=" + encodeParam(discoveryDomain)
        + "&ci=" + discoveryID;

        try {
            String response = CommonUtils.fetchUrl(url);
            ResponseParser util = new ResponseParser(response);

            if (util.isParsed()) {
                String success = util.getValue("success");
                if (success.equals("true")) {
                    AppConfig.getInstance().setConfigValue(
                            CV_DISCOVERY_DOMAIN, "");
                    AppConfig.getInstance().setConfigValue(CV_DISCOVERY_ID,
                    "");

                    AppConfig.getInstance().setConfigValue(
                            CV_DISCOVERY_WIZ_COMPLETE, "false");
                    AppConfig.getInstance().saveConfig();
                    // displayError is used here to show the success message as well.
                    this
                    .displayError("Success",
                    "Discovery service has been disabled from this machine.");
                } else {
                    // log error
                    LoggingFW.log(40000, this, "Synaman server did not return success when trying to remove a discovery host.");
                    this
                    .displayError("Error",
                    "Unable to disable discovery server. Please try again later.");
                }
            } else {
                this
                .displayError("Error",
                "Unable to disable discovery server. Please try again later.");
            }
        } catch (VelroniaException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            this.displayError("Error",
            "Unable to disable discovery server. Please try again later.");
        } catch (InvalidInputException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            this.displayError("Error",
            "Unable to disable discovery server. Please try again later.");
        }
    }

    private void showSummary() {
        String privateURL = "http://"
            + AppConfig.getInstance().getStringValue(
                    CV_DISCOVERY_DOMAIN) + "." + "discovery.example";

        request.setAttribute("discoveryUrl", privateURL);
        dispatchToJsp("DiscoverySummary.jsp");
    }

    @Override
    public boolean handle() {
        super.handle();

        // Set before branching, so every page dispatched below sees it.
        request.setAttribute("hideForms", "true");

        // Once this flag is set, only the disable and summary screens are reachable; before that,
        // st selects a wizard step.
        boolean discoveryEnabled = AppConfig.getInstance().getBooleanValue(
                CV_DISCOVERY_WIZ_COMPLETE);

        String op = request.getParameter("st");
        if (discoveryEnabled) { // configuration screen
            if (op != null && op.equals("disable")) {
                this.disableDiscovery();
            } else {
                this.showSummary();
            }
        } else { // wizard
            if (op != null && op.equals("step2")) {
                checkForStaticDynamic();
            } else if (op != null && op.equals("signup")) {
                this.showSignup();
            } else if (op != null && op.equals("checkAvailability")) {
                // Rejected when null, blank, or containing a space after trimming; no other
                // characters are checked here, and a rejected name redisplays the signup page with
                // the message.
                String oneword = request.getParameter("oneword");

                // check if supplied hostname is valid
                if (oneword == null || oneword.trim().length() == 0
                        || oneword.trim().indexOf(' ') >= 0) {
                    request.setAttribute("errorMessage",
                        "You must specify a one-word name, without any spaces or punctuations.");
                    this.showSignup();
                    return true;
                }

                // The check operation replies with status true when the sub-domain is free, which
                // leads to registration; any other value is treated as taken.
                String url = getDiscoveryHost() + "app?pd=" + "discovery.example" + "&operation=check&sd=" + encodeParam(oneword);
                try {
                    String response = CommonUtils.fetchUrl(url);
                    ResponseParser util = new ResponseParser(response);
                    if (util.isParsed()) {
                        String available = util.getValue("status");
                        if (available.equals("true")) {
                            // add to the server
                            String subdomain = oneword;
                            // Defaults to 80 and is replaced by a port in the Host header only
                            // when the last ':' follows the last ']'. For example, "myhost:8080"
                            // gives 8080, "[::1]" keeps 80 because its last ':' comes before ']',
                            // and "[::1]:8443" gives 8443.
                            int localport = 80;
                            String host = this.request.getHeader("host");
                            if (host != null && host.lastIndexOf(':') > Math.max(0, host.lastIndexOf(']'))) {
                                String portS = host.substring(host
                                        .lastIndexOf(':') + 1);
                                localport = Integer.parseInt(portS);
                            }

                            String mgr = CommonUtils.getMachineId();

                            // The registration carries the machine id, the local port and the
                            // encoded sub-domain, with a ttl of 60 and the http protocol.
                            String url2 = getDiscoveryHost() + "app?pd=" + "discovery.example" + "&ttl=60"
                            + "&pt=http&operation=register&mg=" + mgr
                            + "&pr=" + localport + "&sd=" + encodeParam(subdomain);

                            try {
                                String response2 = CommonUtils.fetchUrl(url2);
                                ResponseParser util2 = new ResponseParser(response2);

                                // This reply is read without checking isParsed; success=true
                                // stores the registration, false shows the server's message, and
                                // any other value shows an internal error.
                                String success = util2.getValue("success");
                                String clientId = util2.getValue("clientID");
                                String message = util2.getValue("message");
                                if (success.equals("true")) {
                                    // Each of the four values is written with setConfigValue and,
                                    // when that returns false, added with addConfigValue; all four
                                    // are in place before saveConfig persists them.
                                    if (!AppConfig.getInstance()
                                            .setConfigValue(CV_DISCOVERY_ID,
                                                    clientId)) {
                                        AppConfig
                                        .getInstance()
                                        .addConfigValue(
                                                CV_DISCOVERY_ID,
                                                clientId,
                                                (short) 1);
                                    }
                                    if (!AppConfig
                                            .getInstance()
                                            .setConfigValue(
                                                    CV_DISCOVERY_WIZ_COMPLETE,
                                            "true")) {
                                        AppConfig
                                        .getInstance()
                                        .addConfigValue(
                                                CV_DISCOVERY_WIZ_COMPLETE,
                                                "true",
                                                (short) 4);
                                    }

                                    if (!AppConfig
                                            .getInstance()
                                            .setConfigValue(CV_DISCOVERY_DOMAIN,
                                                    subdomain)) {
                                        AppConfig
                                        .getInstance()
                                        .addConfigValue(
                                                CV_DISCOVERY_DOMAIN,
                                                subdomain,
                                                (short) 1);
                                    }

                                    if (!AppConfig.getInstance()
                                            .setConfigValue(CV_DISCOVERY_PORT,
                                                    String.valueOf(localport))) {
                                        AppConfig
                                        .getInstance()
                                        .addConfigValue(
                                                CV_DISCOVERY_PORT,
                                                String.valueOf(localport),
                                                (short) 2);
                                    }
                                    AppConfig.getInstance().saveConfig();
                                    // showSummary reads the sub-domain just stored, and the ping
                                    // to the discovery server is attempted after the summary page
                                    // is dispatched.
                                    showSummary();

                                    // attempt to ping the discovery server now
                                    DiscoveryPinger.getInstance().ping(false);
                                } else if (success.equals("false")) {
                                    displayError("Error",
                                            "The SynaMan server was not able to add the requested sub-domain. Please try again. Contact the support department if the problem persists. Actual message is:<br>"
                                            + "<br>" + message);
                                } else {
                                    displayInternalServerError();
                                }
                            } catch (VelroniaException e) {
                                LoggingFW.log(40000,
                                        this, e.getMessage(), e);
                                this.displayInternalServerError();
                            } catch (InvalidInputException e) {
                                LoggingFW.log(40000,
                                        this, e.getMessage(), e);
                                this.displayInternalServerError();
                            }
                        } else {
                            // oneword is already taken
                            request.setAttribute("errorMessage",
                                "Sorry, this name is already taken. Please try another one.");
                            this.showSignup();
                        }
                    } else { // unable to parse the response
                        displayError("Error",
                                "An error occurred while communicating with SynaMan's web server. Please try again later.");
                    }
                } catch (VelroniaException e) {
                    // A fetch failure during the availability check is shown as a blocked port,
                    // unlike failures in the register step, which show an internal server error.
                    this.dispatchToJsp("PortBlocked.jsp");
                }
            } else if (op != null && op.equals("disable")) {
                // Disable is also reachable from wizard mode and sends whatever domain and id are
                // stored.
                this.disableDiscovery();
            } else {
                // A missing or unrecognised st starts the wizard at its first page.
                dispatchToJsp("DiscoveryWizardPage1.jsp");
            }
        }
        return true;
    }

    /**
     * URL-encodes with UTF-8, which every Java platform supports, so the checked exception is not
     * expected and is rethrown unchecked; a null value is returned as null.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Suggests a sub-domain from the local host name: the part before the first dot, with
     * underscores replaced by hyphens. For example, "my_box.lan" gives "my-box", and a missing or
     * blank name gives "myHomeOffice".
     */
    private void showSignup() {
        String machineGUID;

        machineGUID = HostInfo.getHostName(false);
        if (machineGUID == null || machineGUID.trim().length() == 0) {
            machineGUID = "myHomeOffice";
        }

        int pos = machineGUID.indexOf('.');
        if (pos >= 0) {
            machineGUID = machineGUID.substring(0, pos);
        }
        machineGUID = CommonUtils.replace(machineGUID, "_", "-");
        request.setAttribute("suggestedHostName", machineGUID);
        this.dispatchToJsp("DiscoverySignup.jsp");
    }
}
