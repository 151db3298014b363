/*
 * Handles registration along three paths chosen by the "st" parameter. A missing or unknown value
 * shows the form. "1" validates the submitted contact details and sends them to a remote
 * registration URL, which answers with a serial number. "2" checks a serial number typed in by
 * hand. A serial accepted either way is saved in the app config under the company and sn keys, and
 * the request goes on to the worker's config operation; failures end on the manual registration
 * page.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.wefmanager.util.LicenseManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Register extends BaseHandler {
		
	/**
	 * companyParamName and snParamName are used both as request parameter names and as the config
	 * keys the license is saved under.
	 */
	private String manualPageName = "RegistrationManual.jsp";
	private String registerPageName = "Register.jsp";
	private String companyParamName = "company";
	private String snParamName = "sn";
	
	/**
	 * Displays the registration input form
	 */
	private void showRegistrationForm() {
		// Prefills the email field with the configured adminEmail, or with an empty string when it
		// is unset.
		request.setAttribute("email",  AppConfig.getInstance().getStringValue( "adminEmail", "" ));
		dispatchToJsp( registerPageName );
	}

	@Override
	public boolean handle() {
		String task = request.getParameter("st");
		if ( task != null && task.equals("1")) {
			// Registration details are submitted here
			String firstName = request.getParameter("firstName");
			String lastName = request.getParameter("lastName");
			String company = request.getParameter( companyParamName );
			String email = request.getParameter("email");
			String phone = request.getParameter("phone");

			// All problems are collected into one message joined by <br> so the form can show them
			// together; phone is never checked.
			StringBuffer sb = new StringBuffer();
			if (firstName == null || firstName.trim().length() == 0) {
				sb.append( "First name is empty<br>" );
			}
			if (lastName == null || lastName.trim().length() == 0) {
				sb.append( "Last name is empty<br>" );
			}
			if (company == null || company.trim().length() == 0) {
				sb.append( "Company name is empty<br>" );
			}
			if (email == null || email.trim().length() == 0 || (! SmtpMailer.isValidEmail(email))) {
				sb.append( "Email is not valid<br>" );
			}

			if (sb.length() > 0) {
				request.setAttribute( "errorMessage", sb.toString() );
				showRegistrationForm();
			} else {
				submitRegistration(firstName, lastName, company, email, phone);
			}
			
		} else if ( task != null && task.equals("2")) {
			// Registration comes here. S/N will be across, and it should be checked
			String company = request.getParameter(companyParamName);			
			String sn = request.getParameter(snParamName);
			LicenseManager lm = new LicenseManager();			
			// A checkLicenseKey result above zero counts as a valid key.
			if ( lm.checkLicenseKey(sn, company) > 0) {
				// Yes, the license is good - save it to config file, and respond as if Config.jsp called this handler
				try {
					// A false result from setConfigValue leads to addConfigValue for the same key.
					// Both keys are written before the single saveConfig call.
					if (! AppConfig.getInstance().setConfigValue( companyParamName, company)) {
						AppConfig.getInstance().addConfigValue( companyParamName, company, (short) 1 );
					}
					if (! AppConfig.getInstance().setConfigValue(snParamName, sn)) {
						AppConfig.getInstance().addConfigValue(snParamName, sn, (short) 1);
					}
					AppConfig.getInstance().saveConfig();
					worker.processOperation( "config", request, response );
				} catch (InvalidInputException e) {
				}

			} else {				
				request.setAttribute("dispError", "true");
				showManualRegistration();
			}

		} else {
			showRegistrationForm();
		}

		return false;
	}

	/**
	 * Sends the registration details to the configured registration server and stores the returned S/N.
	 * Falls back to the manual registration page if this fails.
	 */
	private void submitRegistration(String firstName, String lastName, String company, String email, String phone) {
		String url;
		try {
			// Each value is URL-encoded as UTF-8 so spaces and ampersands in names stay inside
			// their own parameter; company is trimmed first.
			url = "SynaMan.do?firstName=" + URLEncoder.encode(firstName, "UTF-8") +
				"&lastName=" + URLEncoder.encode( lastName, "UTF-8") +
				"&company=" + URLEncoder.encode( company.trim(), "UTF-8") +
				"&phone=" + URLEncoder.encode( phone, "UTF-8") +
				"&email=" + URLEncoder.encode( email, "UTF-8") +
				"&vr=2";
			
			// The relative query is appended to the configured base URL.
			url = AppConfig.getInstance().getStringValue("velroniaUrl") + url;
			String sn = CommonUtils.fetchUrl( url );
			// Any non-null reply that does not start with "error", in any letter case, is taken as
			// the serial number and trimmed before it is stored.
			if ( sn != null && (! sn.toLowerCase().startsWith("error"))) {
				// Yes, the sn works - save it to config file, and respond as if Config.jsp called this handler				
				if (! AppConfig.getInstance().setConfigValue(companyParamName, company)) {
					AppConfig.getInstance().addConfigValue(companyParamName, company, (short) 1);
				}

				if (! AppConfig.getInstance().setConfigValue(snParamName, sn.trim())) {
					AppConfig.getInstance().addConfigValue(snParamName, sn.trim(), (short) 1);
				}				
				AppConfig.getInstance().saveConfig();
				worker.processOperation( "config", request, response );
				return;
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		// Reached when a call throws or the reply is null or starts with "error".
		showManualRegistration();
	}
	
	private void showManualRegistration() {
		dispatchToJsp(manualPageName);		
	}

}
