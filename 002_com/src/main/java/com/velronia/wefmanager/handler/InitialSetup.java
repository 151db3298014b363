/*
 * Runs the first-time setup wizard as a series of pages chosen by the st parameter: admin
 * password, admin email with suggested SMTP settings, stored SMTP settings plus a local firewall
 * check, and then optional firewall and UPnP setup with the final connection URL. Each step writes
 * to AppConfig or SecurityManager and dispatches to the next Setup JSP. A failed validation
 * re-renders the same page with errorMessage set. Once setConnectionUrl has written
 * InitialSetupComplete at the last step, every request is forwarded to config instead. The session
 * attribute Port80IsAvailable is meant to carry the port check from step2 to that last step.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.ant.AntUtils;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.net.MxRecord;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.wefmanager.util.UpnpManager;
import com.velronia.wefmanager.util.firewall.LocalFirewall;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;

public class InitialSetup extends BaseHandler {
	
	/**
	 * Fills the attributes the SMTP form is prefilled from; the security flag is passed as the
	 * string true or false.
	 */
	private void setSmtpRequestAttributes(int port, String host, String smtpUser, boolean isSSL){
		request.setAttribute("smtpServerPort", port);
		request.setAttribute("smtpServerHost", host);
		request.setAttribute("STARTTLSSupported", (isSSL) ? "true" : "false");
		request.setAttribute("smtpUser", smtpUser);
	}

	/**
	 * Marks setup complete and builds the links shown on the last page. The port is copied from
	 * the Host header together with its colon, so a Host of server:8080 adds :8080 after the
	 * server host, while a Host without a port adds nothing.
	 */
	private void setConnectionUrl(){
		boolean is80Available = request.getSession().getAttribute("Port80IsAvailable") != null 
								&& request.getSession().getAttribute("Port80IsAvailable").toString().equals("true");

		String host = request.getHeader("host");
		String host80 ="";
		String portStr ="";
		if (host.indexOf(':') > 0){
			portStr = host.substring(host.indexOf(':'));
		}

		String connectionUrl = "http://" + AntUtils.getServerHost() + portStr;
		String connectionUrl80 = "http://" + AntUtils.getServerHost();
		try {
			{
				// creating the value
				if (AppConfig.getInstance().addConfigValue("InitialSetupComplete", "true", (short) 4) == false){
					AppConfig.getInstance().setConfigValue("InitialSetupComplete", "true");
				}

				// With port 80 free, httpPort is switched to 80 and a port-80 link is placed
				// before the regular one; 2ports tells the page to show both.
				if (is80Available){
					AppConfig.getInstance().setConfigValue("httpPort", "80");
					host80 = "<a href='" + connectionUrl80 + "'>" + connectionUrl80 + "</a><br>";
					request.setAttribute("2ports", "true");
				}
			}
			// The config is saved only when no InvalidInputException occurred; an exception is
			// logged, and the links are still produced.
			AppConfig.getInstance().saveConfig();
		} catch (InvalidInputException ie){
			LoggingFW.log(40000, this, ie.getMessage());
		}

		connectionUrl = host80 + "<a href='" + connectionUrl + "'>" + connectionUrl + "</a>";
		request.setAttribute("connUrl", connectionUrl);
	}

	// returns true when something accepts connections on local port 80
	private static boolean isPort80Available(int port){
		try {
			Socket s = new Socket();
			// Connects to port 80 on the local host with a 500 ms timeout, so refusal, timeout or
			// lookup failure all return false.
			InetSocketAddress ina = new InetSocketAddress(InetAddress.getLocalHost(), 80);
			s.connect(ina, 500);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Shared by step4 and stepSmtp. A missing or invalid address re-renders the third page. A
	 * valid address is stored, updating the key if that works and adding it otherwise, and SMTP
	 * suggestions are computed before the fourth page is shown.
	 */
	private void saveAdminEmail(){
		String adminEmail = request.getParameter("adminEmail");
		if (adminEmail == null || SmtpMailer.isValidEmail(adminEmail) == false){
			request.setAttribute("errorMessage", "Administrator's email address is not valid. Please try again.");
			dispatchToJsp("SetupThirdPage.jsp");
		} else {
			try {
				if (AppConfig.getInstance().setConfigValue("adminEmail", adminEmail) == false){
					AppConfig.getInstance().addConfigValue("adminEmail", adminEmail, (short) 1);
				}
			} catch (InvalidInputException ie){
				LoggingFW.log(40000, this, ie.getMessage(), ie);
			}
			
			configureSmtpForEmail(adminEmail);
			dispatchToJsp("SetupFourthPage.jsp");
		}
	}

	// Suggests SMTP settings for a few well-known mail providers
	private void configureSmtpForEmail(String adminEmail) {
		String domain = SmtpMailer.getDomainOf(adminEmail);
		String localPart = SmtpMailer.getLocalPart(adminEmail);
		// A missing domain becomes empty, so the comparisons and the MX lookup still run without a
		// null.
		if (domain == null) domain = "";

		// gmail
		if (domain.equalsIgnoreCase("gmail.com") || domain.equalsIgnoreCase("googlemail.com")){
			setSmtpRequestAttributes(587, "smtp.gmail.com", adminEmail, true);
			return;
		}

		// hotmail
		if (domain.equalsIgnoreCase("hotmail.com")){
			setSmtpRequestAttributes(587, "smtp.live.com", adminEmail, true);
			return;
		}

		// yahoo
		if (domain.equalsIgnoreCase("yahoo.com")){
			// Unlike the two cases above, this one uses only the part before @ as the SMTP user.
			setSmtpRequestAttributes(587, "smtp.mail.yahoo.com", localPart, true);
			return;
		}

		// ** Generic **
		// Look up the SMTP servers of the domain and check each
		// for STARTTLS on port 587, then on port 25
		
		List list = DnsResolver.lookupMx("", domain);
		// MX hosts are tried in list order, and the first one that passes a probe fills the form.
		// If none passes, no SMTP attributes are set.
		if (list.size() > 0){
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				MxRecord mailHost = (MxRecord) iterator.next();
				if (probeSmtpServer(mailHost, 587)){
					break;
				} else if (probeSmtpServer(mailHost, 25)){
					break;
				}
			}
		}
	}

	/**
	 * verifyServer's result is read as a bit set: 0 means no usable answer, and the bit with value
	 * 4 is taken as STARTTLS support. Only in that case are the attributes set, with an empty
	 * user, and true returned.
	 */
	private boolean probeSmtpServer(MxRecord mailHost, int port){
		String host = mailHost.getHostName();

		new SmtpMailer();
		int code = SmtpMailer.verifyServer(host, port);
		if (code == 0){
			return false;
		} else if ((code & 4) == 4){
			setSmtpRequestAttributes(port, host, "", true);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean handle() {
		// Once setup is complete, this handler no longer shows the wizard and sends every request
		// to config.
		if (AppConfig.getInstance().getBooleanValue("InitialSetupComplete") == true){
			worker.forwardTo("config", request, response);
			return true;
		}

		request.setAttribute("hideForms", "true");
		String st = request.getParameter("st");

		if (st != null && st.equals("step2")){
			// The page is dispatched before the port check, so the session value set below serves
			// later steps rather than this page.
			dispatchToJsp("SetupSecondPage.jsp");

			{
				// Check for port 80
				long start = System.currentTimeMillis();
				// always true, so the probe below is skipped
				if (start > 0){
					request.getSession().setAttribute("Port80IsAvailable", "false");
					return true;
				}

				// A successful connection means something already listens on port 80, so the
				// session records the port as not available; a failed connection records it as
				// available.
				boolean result = isPort80Available(80);
				if (result){
					request.getSession().setAttribute("Port80IsAvailable", "false");
				} else {
					request.getSession().setAttribute("Port80IsAvailable", "true");
				}
				LoggingFW.log(20000, this, "Port 80 is " + ((result) ? "not available" : "available") 
						+ ". Checked in " + (System.currentTimeMillis() - start) + " milliseconds.");
			}
		} else if (st != null && st.equals("step3")){
			String pass1 = request.getParameter("password1");
			String pass2 = request.getParameter("password2");
			String local = request.getParameter("restrictToLocalhost");

			// Both fields must be non-blank and equal, compared untrimmed. Only then is the admin
			// user created with the restrictToLocalhost value and saved.
			if (pass1 == null || pass1.trim().length() == 0 || pass2 == null || pass2.trim().length() == 0){
				request.setAttribute("errorMessage", "Password cannot be left blank.");
				dispatchToJsp("SetupSecondPage.jsp");
			} else if (pass1.equals(pass2) == false){
				request.setAttribute("errorMessage", "The two values for the password do not match. Please try again.");
				dispatchToJsp("SetupSecondPage.jsp");
			} else {
				com.velronia.sradef.config.SecurityManager.getInstance().addUser("admin", pass1, local, 2);
				com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
				dispatchToJsp("SetupThirdPage.jsp");
			}
		} else if (st != null && st.equals("step4")){
			saveAdminEmail();
		} else if (st != null && st.equals("stepSmtp")){
			saveAdminEmail();
		} else if (st != null && st.equals("step5")){
			String smtpServer = request.getParameter("smtpServerHost");
			String smtpUser = request.getParameter("smtpUser");
			String smtpPwd = request.getParameter("smtpPassword");
			String security = request.getParameter("security");
			// A missing or non-numeric port becomes 0 and is stored as 0.
			int smtpPort = CommonUtils.parseIntOrDefault(request.getParameter("smtpServerPort"), 0);
			// SMTP settings are written only when a host was given; otherwise the step goes
			// straight to the firewall check.
			if (smtpServer != null && smtpServer.trim().length() > 0){
				try{
					if (AppConfig.getInstance().setConfigValue("smtpServer", smtpServer) == false){
						AppConfig.getInstance().addConfigValue("smtpServer", smtpServer, (short) 1);
					}
					
					// A null user or password is stored as an empty string when the key can be
					// set, but is passed as given when the key has to be added.
					if (AppConfig.getInstance().setConfigValue("smtpUser", smtpUser == null ? "":smtpUser) == false){
						AppConfig.getInstance().addConfigValue("smtpUser", smtpUser, (short) 1);
					}
					
					if (AppConfig.getInstance().setConfigValue("smtpPassword", smtpPwd == null ? "":smtpPwd) == false){
						AppConfig.getInstance().addConfigValue("smtpPassword", smtpPwd, (short) 1);
					}
					
					if (AppConfig.getInstance().setConfigValue("smtpPort", String.valueOf(smtpPort)) == false){
						AppConfig.getInstance().addConfigValue("smtpPort", String.valueOf(smtpPort), (short) 2);
					}
					
					if (AppConfig.getInstance().setConfigValue("smtpSecurity", security) == false){
						AppConfig.getInstance().addConfigValue("smtpSecurity", security, (short) 1);
					}
				} catch (InvalidInputException ie){
					LoggingFW.log(40000, this, ie.getMessage(), ie);
				}
			} 
			
			// Maps the firewall state to the page flag: 1 gives 1, 200 gives 2, and any other
			// value gives 3.
			int v = LocalFirewall.getInstance().isFirewallEnabled();
			if (v == 1){
				request.setAttribute("configLocalFW", "1");
			} else if (v == 200){
				request.setAttribute("configLocalFW", "2");
			} else {
				request.setAttribute("configLocalFW", "3");
			}
			dispatchToJsp("SetupFW.jsp");
		} else if (st != null && st.equals("saveUpnp")){
			boolean isConfigureUpnp = request.getParameter("configFW") != null;
			boolean isConfigureLocalFW = request.getParameter("configFWLocal") != null;
			String configLocal = request.getParameter("configLocal");
			// Ports are opened on the local firewall only when the checkbox is present and
			// configLocal is 1.
			if (isConfigureLocalFW && configLocal != null && configLocal.equals("1")){
				LocalFirewall.getInstance().configurePorts();
			}
			
			// useUPnP is recorded before enableUpnp runs, and an InvalidInputException from the
			// config write skips enabling it.
			if (isConfigureUpnp){
				try{
					if (AppConfig.getInstance().setConfigValue("useUPnP", "true") == false){
						AppConfig.getInstance().addConfigValue("useUPnP", "true", (short) 4);
					}
					UpnpManager um = new UpnpManager();
					um.enableUpnp();
				}catch (InvalidInputException ie){
					// ignored
				}
			}
			// This marks setup complete, so the next request to this handler goes to config.
			setConnectionUrl();
			dispatchToJsp("SetupLastPage.jsp");
		} else {
			dispatchToJsp("SetupFirstPage.jsp");
		}
		return true;
	}
}
