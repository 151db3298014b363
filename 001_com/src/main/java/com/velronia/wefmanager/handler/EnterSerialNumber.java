/*
 * Handles serial number entry. Without a company parameter it shows the form. Otherwise
 * LicenseChecker validates the serial against the company, and an accepted result saves both
 * values to AppConfig and forwards to the about view.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.util.LicenseChecker;

/**
 * Lets the user enter a company name and serial number and stores them once they validate.
 */
public class EnterSerialNumber extends SynaManHandler {

	@Override
	public boolean handle() {
		String company = request.getParameter("company");
		String sn = request.getParameter("sn");
		if(company == null) {
			dispatchToJsp("SerialNumber.jsp");
		} else {
			LicenseChecker lc = new LicenseChecker();
			int type = lc.validate(sn, company);
			// A result of 0 shows the form again with an error, and any other type is accepted.
			if(type == 0) {
				request.setAttribute("errorMessage", "Invalid value specified. Please try again");
				dispatchToJsp("SerialNumber.jsp");
			} else {  // looks valid, store them in the configuration
				try {
					AppConfig.getInstance().setConfigValue("company", company);
					AppConfig.getInstance().setConfigValue("sn", sn);
					AppConfig.getInstance().saveConfig();
					worker.forward("about", request, response);
				} catch (InvalidInputException e) {
					LoggingFW.log(40000, this, e.getMessage());
					displayInternalServerError();
				} // try
			} // if
		} // if
		return true;
	}

}
