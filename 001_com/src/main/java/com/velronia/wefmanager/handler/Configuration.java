/*
 * Serves the administrator's configuration pages. The "st" request parameter picks the action:
 * show the settings form, save one group of settings, send a test mail, or fall back to a summary
 * of shared folders. Each save branch writes values into the AppConfig singleton (and, for the
 * admin account, into the SecurityManager singleton). It persists them with saveConfig, then
 * re-renders the settings form through showConfigMain so the page shows the stored values and a
 * status message. sendTestEmail shares two static fields across all instances so that repeat test
 * mails are throttled process-wide.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.MailSender;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.LicenseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class Configuration extends SynaManHandler {

	/**
	 * Holds the System.currentTimeMillis() value taken just before the last real send attempt;
	 * starting at 0 means the first call always sends.
	 */
	private static long lastTestEmailTime = 0; // This is to avoid sending more than one test email in same ten seconds.
	/**
	 * The HTML shown for the last attempt, replayed to callers who arrive inside the ten-second
	 * window.
	 */
	private static String lastTestEmailResult;

	@Override
	public boolean handle() {
		super.handle();
		String cmd = request.getParameter("st");
		request.setAttribute("selectedTab", "Configuration");
		if ( cmd != null && cmd.equals("main")){
			showConfigMain();
		} else if ( cmd != null && cmd.equals("saveBasic")){
			String httpPort = request.getParameter("httpPort");
			String httpPort2 = request.getParameter("httpPort2");
			String httpPort3 = request.getParameter("httpPortSSL");
			boolean forceHTTPS = request.getParameter("forceHTTPS") != null;
			// All three ports are checked before anything is written, so one bad value leaves
			// every stored port unchanged and redisplays the form with the message.
			if( ! CommonUtils.isInteger(httpPort) || ! CommonUtils.isInteger(httpPort2) || ! CommonUtils.isInteger(httpPort3)){
				request.setAttribute("errorMessage", "HTTP Port, Secondary HTTP and SSL port must be a valid integer less than 60000");
				showConfigMain();
			}else{
				boolean restartNeeded = false;
				// Compares the stored long values with the submitted ones. For example, stored
				// 8080 and submitted 8080, 8081 and 8443 leave the flag false only if the other
				// two also match; any difference switches the saved message to the restart notice.
				if ( AppConfig.getInstance().getLongValue("httpPort") != Integer.parseInt(httpPort) ||
					 AppConfig.getInstance().getLongValue("httpPort2") != Integer.parseInt(httpPort2) ||
					 AppConfig.getInstance().getLongValue("httpPortSSL") != Integer.parseInt(httpPort3)) {
					restartNeeded = true;
				}

				try {
					AppConfig.getInstance().setConfigValue("httpPort", httpPort);
					AppConfig.getInstance().setConfigValue("httpPort2", httpPort2);
					AppConfig.getInstance().setConfigValue("httpPortSSL", httpPort3);

					// Add or set the forceHTTPS property
					if(!AppConfig.getInstance().setConfigValue("forceHTTPS", String.valueOf(forceHTTPS))){
						AppConfig.getInstance().addConfigValue("forceHTTPS", String.valueOf(forceHTTPS), (short) 4);
					}

					// Nothing reaches storage until saveConfig runs; the set calls above only
					// change the in-memory configuration.
					AppConfig.getInstance().saveConfig();
					if( restartNeeded ){
						request.setAttribute("errorMessage", "Values have been saved. However, these values won't have any affect until SynaMan is restarted.");
					}else{
						request.setAttribute("errorMessage", "Values have been saved successfully");
					}
					showConfigMain();
				} catch (InvalidInputException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
					displayInternalServerError();
				}
			}
		} else if ( cmd != null && cmd.equals("saveSmtp")) {
			String adminEmail = request.getParameter("adminEmail");
			String smtpServer = request.getParameter("smtpServer");
			String smtpPort = request.getParameter("smtpPort");
			String smtpUser = request.getParameter("smtpUser");
			String smtpPassword = request.getParameter("smtpPassword");
			String smtpSecurity = request.getParameter("smtpSecurity");
			// An absent security choice is stored as "None", which matches the default that
			// showConfigMain displays.
			if ( smtpSecurity == null ){
				smtpSecurity = "None";
			}

			try{
				if(!AppConfig.getInstance().setConfigValue("adminEmail", adminEmail)){
					AppConfig.getInstance().addConfigValue("adminEmail", adminEmail, (short) 1);
				}
				AppConfig.getInstance().setConfigValue("smtpServer", smtpServer);
				AppConfig.getInstance().setConfigValue("smtpPort", smtpPort);
				AppConfig.getInstance().setConfigValue("smtpUser", smtpUser);
				AppConfig.getInstance().setConfigValue("smtpPassword", smtpPassword);
				AppConfig.getInstance().setConfigValue("smtpSecurity", smtpSecurity);

				AppConfig.getInstance().saveConfig();
				request.setAttribute("errorMessage", "Values have been saved successfully");
				showConfigMain();
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				displayInternalServerError();
			}
		} else if ( cmd != null && cmd.equals("saveSecurity")) {
			String adminPassword = request.getParameter("adminPassword");
			// Each checkbox counts as on only when its parameter is exactly "true"; an absent or
			// different value stores false.
			boolean restrictAdminToLocalhost = request.getParameter("restrictAdminToLocalhost") != null && request.getParameter("restrictAdminToLocalhost").equals("true");
			boolean alertInvalidPassword = request.getParameter("alertInvalidPassword") != null && request.getParameter("alertInvalidPassword").equals("true");
			boolean blockIP = request.getParameter("blockIP") != null && request.getParameter("blockIP").equals("true");
			boolean alertManualPath = request.getParameter("alertManualPath") != null && request.getParameter("alertManualPath").equals("true");
			boolean alertWriteToReadOnly = request.getParameter("alertWriteToReadOnly") != null && request.getParameter("alertWriteToReadOnly").equals("true");
			boolean alertReadFromWriteOnly = request.getParameter("alertReadFromWriteOnly") != null && request.getParameter("alertReadFromWriteOnly").equals("true");

			boolean restartNeeded = false;

			// Set admin password, if it has been entered
			if ( adminPassword != null && adminPassword.trim().length() > 0){
				SecurityManager.getInstance().alterPwd("admin", adminPassword, "");
				restartNeeded = true;
			}

			// Set restrict admin to localhost, if changed
			boolean alreadyRestricted = SecurityManager.getInstance().getIPRestriction("admin").equals("localhost");
			if ( alreadyRestricted != restrictAdminToLocalhost){
				SecurityManager.getInstance().alterIPRestriction("admin", restrictAdminToLocalhost ? "localhost" : "");
				restartNeeded = true;
			}

			// In this branch the flag only decides whether SecurityManager needs saving; it does
			// not change the status message, which always reports success.
			if( restartNeeded ){
				SecurityManager.getInstance().saveConfig();
			}

			try{

				// Set alertInvalidPassword, blockIP, alertManualPath, alertWriteToReadOnly, alertReadFromWriteOnly:
				if(!AppConfig.getInstance().setConfigValue("alertInvalidPassword", String.valueOf(alertInvalidPassword))){
					AppConfig.getInstance().addConfigValue("alertInvalidPassword", String.valueOf(alertInvalidPassword), (short) 4);
				}
				if(!AppConfig.getInstance().setConfigValue("blockIP", String.valueOf(blockIP))){
					AppConfig.getInstance().addConfigValue("blockIP", String.valueOf(blockIP), (short) 4);
				}
				if(!AppConfig.getInstance().setConfigValue("alertManualPath", String.valueOf(alertManualPath))){
					AppConfig.getInstance().addConfigValue("alertManualPath", String.valueOf(alertManualPath), (short) 4);
				}
				if(!AppConfig.getInstance().setConfigValue("alertWriteToReadOnly", String.valueOf(alertWriteToReadOnly))){
					AppConfig.getInstance().addConfigValue("alertWriteToReadOnly", String.valueOf(alertWriteToReadOnly), (short) 4);
				}
				if(!AppConfig.getInstance().setConfigValue("alertReadFromWriteOnly", String.valueOf(alertReadFromWriteOnly))){
					AppConfig.getInstance().addConfigValue("alertReadFromWriteOnly", String.valueOf(alertReadFromWriteOnly), (short) 4);
				}

				AppConfig.getInstance().saveConfig();
				request.setAttribute("errorMessage", "Values have been saved successfully");

				showConfigMain();
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				displayInternalServerError();
			}

		} else if ( cmd != null && cmd.equals("saveHttpProxy")) {
			String httpProxyHost = request.getParameter("httpProxyHost");
			String httpProxyPort = request.getParameter("httpProxyPort");
			String httpProxyUser = request.getParameter("httpProxyUser");
			String httpProxyPassword = request.getParameter("httpProxyPassword");

			// Missing fields become empty strings, and a missing or non-integer port becomes "0",
			// so the stored values are never null and the port always parses.
			if ( httpProxyHost == null){
				httpProxyHost = "";
			}
			if ( httpProxyPort == null || ! CommonUtils.isInteger(httpProxyPort)){
				httpProxyPort = "0";
			}
			if ( httpProxyUser == null){
				httpProxyUser = "";
			}
			if ( httpProxyPassword == null){
				httpProxyPassword = "";
			}
			try{
				if(!AppConfig.getInstance().setConfigValue("httpProxyHost", httpProxyHost)){
					AppConfig.getInstance().addConfigValue("httpProxyHost", httpProxyHost, (short) 1);
				}
				if(!AppConfig.getInstance().setConfigValue("httpProxyPort", httpProxyPort)){
					AppConfig.getInstance().addConfigValue("httpProxyPort", httpProxyPort, (short) 2);
				}
				if(!AppConfig.getInstance().setConfigValue("httpProxyUser", httpProxyUser)){
					AppConfig.getInstance().addConfigValue("httpProxyUser", httpProxyUser, (short) 1);
				}
				if(!AppConfig.getInstance().setConfigValue("httpProxyPassword", httpProxyPassword)){
					AppConfig.getInstance().addConfigValue("httpProxyPassword", httpProxyPassword, (short) 1);
				}

				// The proxy is applied to the running process only when a host is set and the port
				// is positive. For example, host "proxy" with port "abc" is stored with port 0 and
				// nothing is applied.
				if ( AppConfig.getInstance().getStringValue("httpProxyHost", "").length() > 0 && AppConfig.getInstance().getLongValue("httpProxyPort", 0) > 0 ){
					CommonUtils.setHttpProxy(AppConfig.getInstance().getStringValue("httpProxyHost"), AppConfig.getInstance().getLongValue("httpProxyPort", 0), -1, "", AppConfig.getInstance().getStringValue("httpProxyUser", ""), AppConfig.getInstance().getStringValue("httpProxyPassword", ""));
				}

				AppConfig.getInstance().saveConfig();
				request.setAttribute("errorMessage", "Values have been saved successfully");
				showConfigMain();
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				displayInternalServerError();
			}
		} else if ( cmd != null && cmd.equals("testsmtp")) {
			sendTestEmail();
		} else{
			showConfiguration();
		}
		return true;
	}

	/**
	 * Copies the stored settings into request attributes for ConfigMain.jsp. Checkboxes become
	 * "checked" or "". The invalid-password, block-IP and manual-path alerts default to on when
	 * unset; the two read/write alerts and forceHTTPS default to off.
	 */
	private void showConfigMain(){

		request.setAttribute("httpPort", AppConfig.getInstance().getLongValue("httpPort", 0) + "");
		request.setAttribute("httpPort2", AppConfig.getInstance().getLongValue("httpPort2", 0) + "");
		request.setAttribute("httpPortSSL", AppConfig.getInstance().getLongValue("httpPortSSL", 0) + "");
		request.setAttribute("forceHTTPS", AppConfig.getInstance().getStringValue("forceHTTPS", "false").equals("true") ? "checked" : "");

		request.setAttribute("smtpServer", AppConfig.getInstance().getStringValue("smtpServer", ""));
		request.setAttribute("smtpPort", AppConfig.getInstance().getLongValue("smtpPort", 25) + "");
		request.setAttribute("smtpUser", AppConfig.getInstance().getStringValue("smtpUser", ""));
		request.setAttribute("smtpPassword", AppConfig.getInstance().getStringValue("smtpPassword", ""));
		request.setAttribute("smtpSecurity", AppConfig.getInstance().getStringValue("smtpSecurity", "None"));
		request.setAttribute("adminEmail", AppConfig.getInstance().getStringValue("adminEmail", ""));

		request.setAttribute("restrictAdminToLocalhost", SecurityManager.getInstance().getIPRestriction("admin").equals("localhost") ? "checked" : "");
		request.setAttribute("alertInvalidPassword", AppConfig.getInstance().getStringValue("alertInvalidPassword", "true").equals("true") ? "checked" : "");
		request.setAttribute("blockIP", AppConfig.getInstance().getStringValue("blockIP", "true").equals("true") ? "checked" : "");
		request.setAttribute("alertManualPath", AppConfig.getInstance().getStringValue("alertManualPath", "true").equals("true") ? "checked" : "");
		request.setAttribute("alertWriteToReadOnly", AppConfig.getInstance().getStringValue("alertWriteToReadOnly", "false").equals("true") ? "checked" : "");
		request.setAttribute("alertReadFromWriteOnly", AppConfig.getInstance().getStringValue("alertReadFromWriteOnly", "false").equals("true") ? "checked" : "");

		request.setAttribute("httpProxyHost", AppConfig.getInstance().getStringValue("httpProxyHost", ""));
		request.setAttribute("httpProxyPort", AppConfig.getInstance().getStringValue("httpProxyPort", ""));
		request.setAttribute("httpProxyPortSSL", AppConfig.getInstance().getStringValue("httpProxyPortSSL", ""));
		request.setAttribute("httpProxyHostBypass", AppConfig.getInstance().getStringValue("httpProxyHostBypass", ""));
		request.setAttribute("httpProxyUser", AppConfig.getInstance().getStringValue("httpProxyUser", ""));
		request.setAttribute("httpProxyPassword", AppConfig.getInstance().getStringValue("httpProxyPassword", ""));

		// The proxy tab is shown whenever a proxy host is stored, or when the request explicitly
		// asks for it with "showProxy".
		if ( AppConfig.getInstance().getStringValue("httpProxyHost", "").length() > 0 || request.getParameter("showProxy") != null ){
			request.setAttribute("showProxyTab", "true");
		}

		request.setAttribute("bn", isUserCountUnlimited() + "");
		dispatchToJsp("ConfigMain.jsp");
	}

	/**
	 * Builds the list of distinct top-level shared paths for Configuration.jsp. It reduces
	 * drive-letter paths to their drive root, sorts the list, and drops every entry that begins
	 * with the last kept entry.
	 */
	private void showConfiguration(){

		HttpServletRequest req =  request;
		List paths = new ArrayList();
		List folders = UserManager.getInstance().getFolders();
		for( int i = 0; i < folders.size(); i++ ){
			String path = ((FolderHolder) folders.get(i)).getPath();

			// If it is of type D:\<Some String>, only get D:\ as the path
			if( path.length() > 2 ){
				if( path.charAt(1) == ':' && path.charAt(2) == '\\' ){
					path = path.substring(0, 3).toUpperCase();
				}
			}
			paths.add(path);
		}

		// Sort paths so that children follow their parents
		Collections.sort(paths);

		// Go through the list and eliminate the children
		String prevPath = "Some invalid path";
		int i = 0;
		// Sorting places an entry directly after the entries it starts with. For example, "/a",
		// "/a/b", "/c" keeps "/a", removes "/a/b" because it starts with "/a", then keeps "/c".
		// After a removal the index stays put, because the next element has shifted into position
		// i.
		while(true){
			boolean children = false;
			if( paths.size() == i ){
				break;
			}
			if( ((String) paths.get(i)).startsWith(prevPath) ){
				paths.remove(i);
				children = true;
			}else{
				prevPath = (String) paths.get(i);
				children = false;
			}
			if ( ! children ){
				i++;
			}
		}
		// With no shared folders the page still gets one entry, the first filesystem root.
		if ( paths.size() == 0 ){
			File[] roots = File.listRoots();
			paths.add(roots[0].getAbsolutePath());
		}
		req.setAttribute("sharedFolderList", paths);

		req.setAttribute("bn", isUserCountUnlimited() + "");
		dispatchToJsp("Configuration.jsp");
	}

	/**
	 * Returns false only when the license maximum is 2 to 10 users inclusive; any other value,
	 * including 0, 1 or more than 10, counts as unlimited.
	 */
	private static boolean isUserCountUnlimited(){
		LicenseManager lc = new LicenseManager();
		int maxUsers = lc.getMaxUsers();
		if ( maxUsers > 1 && maxUsers <= 10 ){
			return false;
		}
		return true;
	}

	/**
	 * Replaces the five HTML-significant characters with entities so that the mail address and
	 * error text can be placed inside the HTML result message; null passes through as null.
	 */
	private static String escapeHtml(String s){
		if ( s == null ){
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for ( int i = 0; i < s.length(); i++ ){
			char c = s.charAt(i);
			switch ( c ){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/*
	 * LastTestEmailTime is static because maybe this class is freshly serviced.
	 */
	private synchronized void sendTestEmail(){
		// Within ten seconds of the last attempt the cached result is shown again and no mail is
		// sent. For example, a send at t=0 is replayed for a request at 4000 ms, and another
		// request at 10000 ms sends again.
		if( System.currentTimeMillis() - lastTestEmailTime < 10000 ){
			request.setAttribute("pageContents", lastTestEmailResult);
			dispatchToJsp("TipPage.jsp");
			return;
		}
		// The time is recorded before sending, so a failed attempt also starts the ten-second
		// window and its error message is what gets replayed.
		lastTestEmailTime = System.currentTimeMillis();
		LoggingFW.log(10000, "Mailer", "Sending test email. Request received from " + request.getRemoteAddr());
		// The sender name comes from "adminEmailSender" with a fixed default. The recipient is the
		// stored "adminEmail", which the saveSmtp branch writes.
		MailSender mailer = getMailer(AppConfig.getInstance().getStringValue("adminEmailSender", "SynaMan"));
		String toAddress = AppConfig.getInstance().getStringValue("adminEmail");
		try{
			LoggingFW.log(20000, this, "Sending a test email to admin (" + toAddress  + ")");
			mailer.sendMail(toAddress, "", "", "Test email from SynaMan server", "This is a test email sent from SynaMan server. Request received from " + request.getRemoteAddr());
			lastTestEmailResult = "Test email sent successfully sent to <b>" + escapeHtml(toAddress) + "</b>";
			request.setAttribute("pageContents", lastTestEmailResult);
			dispatchToJsp("TipPage.jsp");
		}catch( Exception e){
			LoggingFW.log(40000, this, "Unable to send email. Error: " + e.getMessage());
			// The failure text is cached just like a success, and the exception message is escaped
			// because it is embedded in the page.
			lastTestEmailResult = "Unable to send a test email to" + escapeHtml(toAddress) + ". Error: " + escapeHtml(e.getMessage());
			request.setAttribute("pageContents", lastTestEmailResult);
			dispatchToJsp("TipPage.jsp");
		}
	}
}
