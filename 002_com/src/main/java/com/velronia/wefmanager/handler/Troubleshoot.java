/*
 * Runs a set of connectivity diagnostics and passes their results to TroubleshootResults.jsp as
 * request attributes. The tests are an internet and version check, a remote reachability scan of
 * the configured HTTP, second HTTP and SSL ports, a test email send, and a local firewall port
 * check. handle calls super.handle first, optionally configures the local firewall ports, then
 * runs each test in that order. When the skip parameter is present, every test is bypassed and
 * fixed results are stored under the same attribute names, so the page always receives a complete
 * set.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.util.XmlValueReader;
import com.velronia.wefmanager.util.firewall.LocalFirewall;

import java.util.List;

public class Troubleshoot extends SynaManHandler {

	/**
	 * Uses the version check as the connectivity probe. A VelroniaException from
	 * checkForNewVersion is taken to mean no internet, and usingLatestVersion is then reported as
	 * true. Returns false only in that case, and handle ignores the return value.
	 */
	private boolean checkInternetAndVersion() {
		
		// With skip, no network call is made: connectivity is assumed and the version is reported
		// as not latest.
		if ( request.getParameter("skip") != null ) {
			request.setAttribute("usingLatestVersion", "false");
			request.setAttribute("connToInternet", "true");
			return true;
		}
		
		try {
			boolean newVersionAvailable = VersionManager.getInstance().checkForNewVersion();
			if ( newVersionAvailable ) {
				request.setAttribute("usingLatestVersion", "false");
			} else { 
				request.setAttribute("usingLatestVersion", "true");	
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, "Unable to check for new version. " + e.getMessage(), e);
			request.setAttribute("connToInternet", "false");
			request.setAttribute("usingLatestVersion", "true");
			return false;
		}
		
		request.setAttribute("connToInternet", "true");
		return true;
	}
	
	public boolean handle() {
		super.handle();
		String tab = request.getParameter("st");
		// st=cf configures the local firewall ports before any test runs, so the firewall check
		// further down sees the newly configured state.
		if ( tab != null && tab.equals("cf") ) {
			//
			// Configure the local firewall
			//

			LocalFirewall segFwConfig = LocalFirewall.getInstance();
			segFwConfig.configurePorts();
		}
				
		// Find out if we have connectivity to Internet 
		checkInternetAndVersion();

		//
		// Ask the remote port scanner whether the configured ports are reachable
		//
		String synamanUrl = Discovery.getDiscoveryHost();
		
		// Comma-separated list built only from ports greater than zero, since -1 is the default
		// for an unset port; with ports 80, 8080 and 443 configured it becomes 80,8080,443.
		StringBuffer portsToTest = new StringBuffer();
		// Per-port result codes: 0 not tested, 1 found in the scanner's reply, 2 missing from it,
		// 3 the scan request failed.
		int rc1=0, rc2=0, rc3=0;
		int httpPort = AppConfig.getInstance().getIntValue("httpPort", -1);
		int httpPort2 = AppConfig.getInstance().getIntValue("httpPort2", -1);
		int ssl = AppConfig.getInstance().getIntValue("httpPortSSL", -1);
		if ( httpPort > 0) {
			portsToTest.append(httpPort);
		}

		String uri = "";
		if ( request.getParameter("skip") != null ) {
			request.setAttribute("httpPortResults", "" + 0);
			request.setAttribute("httpPort2Results", "" + 0);
			request.setAttribute("httpPortSSLResults", "" + 0);
			request.setAttribute("httpPort", httpPort);
			request.setAttribute("httpPort2", httpPort2);
			request.setAttribute("httpPortSSL", ssl);
		} else {		
			if ( httpPort2 > 0) {
				if ( portsToTest.length() > 0) {
					portsToTest.append(",");
				}
				portsToTest.append(httpPort2);
			}
			if ( ssl > 0) {
				if ( portsToTest.length() > 0) {
					portsToTest.append(",");
				}
				portsToTest.append(ssl);
			}
			
			// When no port is configured, no scan request is made and all three codes stay 0.
			if ( portsToTest.length() > 0 ) {
				uri = synamanUrl + "app?operation=pscan&pr=" + portsToTest.toString();
				try {
					// Waits up to 30000 ms for the reply; any failure, including a parse error in
					// XmlValueReader, reaches the Throwable handler and sets all three codes to 3.
					String ret = CommonUtils.readUrlWithTimeout(uri, 30000);
					XmlValueReader reader = new XmlValueReader(ret);
					List list = reader.getValues();
					// Each of the three ports is looked up in the returned values, including ports
					// that were not configured and so were never sent to the scanner.
					if ( list.contains(httpPort) ) {
						rc1 = 1;
					} else {
						rc1 = 2;
					}
					if ( list.contains(httpPort2) ) {
						rc2 = 1;
					} else {
						rc2 = 2;
					}
					if ( list.contains(ssl) ) {
						rc3 = 1;
					} else {
						rc3 = 2;
					}
				} catch (Throwable e) {
					LoggingFW.log(40000, this, e.getMessage());
					rc1 = 3;
					rc2 = 3;
					rc3 = 3;
				}
			}

			request.setAttribute("httpPortResults", "" + rc1);
			request.setAttribute("httpPort2Results", "" + rc2);
			request.setAttribute("httpPortSSLResults", "" + rc3);
			request.setAttribute("httpPort", httpPort);
			request.setAttribute("httpPort2", httpPort2);
			request.setAttribute("httpPortSSL", ssl);
		}
		
		//
		// Test #5: Email
		//
		// Send a test email to the admin account. If that works, send one more
		// to the troubleshooting recipient.
		//
		
		int rc5 = 0;
		// rc5 ends as 0 under skip, 1 or 2 when the admin send failed (1 when the exception's
		// error code is 1), 3 when the admin send worked but the second send failed, and 100 when
		// both succeeded.
		String errorMsg = "";
		String adminEmail = AppConfig.getInstance().getStringValue("adminEmail");
		if ( request.getParameter("skip") != null ) {
			request.setAttribute("smtpRC", rc5 + "");
			request.setAttribute("smtpError", errorMsg);
			request.setAttribute("adminEmail", adminEmail);
		} else {	
			SmtpMailer mailer = getMailer("TS Tester");
			String subject = "Testing email connectivity in Syncrify";
			String body = "This is a test. This message is generated when troubleshooting Syncrify. Please ignore.";
	
				// Send email to admin account
				try {
					mailer.sendEmail(adminEmail, "", "", subject, body);
				} catch (VelroniaException e) {
					VelroniaException ex = (VelroniaException) e;
					if ( ex.getErrorCode() == 1 ) {
						rc5 = 1;
					} else {
						rc5 = 2;
					}
					errorMsg = ex.getMessage();
				}
				
				// Admin email went out, now try the troubleshooting recipient
				if ( rc5 == 0 ) {
					// adminEmail is reused for the second recipient, so whenever the first send
					// succeeds, the adminEmail attribute set below holds the troubleshooting
					// recipient.
					adminEmail = AppConfig.getInstance().getStringValue("tsRecipient", "tsTester@mailtest.example");
					try {
						mailer.sendEmail(adminEmail, "", "", subject, body);
						rc5 = 100;
						// Email to another account was a success
					} catch (VelroniaException e) {
						VelroniaException ex = (VelroniaException) e;
						errorMsg = ex.getMessage();
						rc5 = 3; 
					}
				}
	
			request.setAttribute("smtpRC", rc5 + "");
			request.setAttribute("smtpError", errorMsg);
			request.setAttribute("adminEmail", adminEmail);
		}
		
		
		// Test Local firewall
		if ( request.getParameter("skip") != null ) {
			request.setAttribute("showLocalFW", "true");
			request.setAttribute("localFWStatus", "passed");
			request.setAttribute("lfwDescrip", "Ok");
		} else {
			LocalFirewall fw = LocalFirewall.getInstance();
			// Statuses 100, 1 and 200 show the local firewall section, but only status 1 triggers
			// the per-port checks below.
			int status = fw.isFirewallEnabled();
			if ( status == 100 || status == 1 
					|| status == 200 ) {
				request.setAttribute("showLocalFW", "true");
			} else {
				request.setAttribute("showLocalFW", "false");
			}
		
			// Stays passed unless a port check returns false; the lines for all three ports
			// accumulate in lfwDescrip, which carries HTML markup to the page.
			String lfwStatus = "passed";
			StringBuffer lfwDescrip = new StringBuffer();
			if ( status == 1 ) { // fw is ON (means we need to check ports)
				if ( !checkLocalFirewallPort(lfwDescrip, AppConfig.getInstance().getIntValue("httpPort", -1)) ) {
					lfwStatus = "failed";
				}
				if ( !checkLocalFirewallPort(lfwDescrip, AppConfig.getInstance().getIntValue("httpPort2", -1)) ) {
					lfwStatus = "failed";
				}
				if ( !checkLocalFirewallPort(lfwDescrip, AppConfig.getInstance().getIntValue("httpPortSSL", -1)) ) {
					lfwStatus = "failed";
				}
			}
		
			request.setAttribute("localFWStatus", lfwStatus);
			request.setAttribute("lfwDescrip", lfwDescrip);
		}
		
		dispatchToJsp("TroubleshootResults.jsp");
		return true;
	}

	/**
	 * Appends one HTML line describing the port's state and returns false only for checkPort
	 * results 4 and 2. A port of zero or below, or any other result, appends nothing and counts as
	 * passing.
	 */
	private static boolean checkLocalFirewallPort(StringBuffer lfwDescrip, int port) {
		if ( port > 0 ) {
			LocalFirewall fw = LocalFirewall.getInstance();
			int result = fw.checkPort(port);
			if ( result == 3 ) {
				lfwDescrip.append("Port " + port + " is configured<br>");
			} else if ( result == 4 ) {
				lfwDescrip.append("Port " + port + " is configured but is disabled<br>");
				return false;
			} else if ( result == 2 ) {
				lfwDescrip.append("Port " + port + " is <b>NOT</b> configured<br>");
				return false;			
			}
		}
		return true;
	}
	
}
