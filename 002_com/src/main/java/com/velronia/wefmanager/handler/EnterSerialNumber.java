package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.util.LicenseManager;

/**
 * Shows the serial number form and saves a company and serial pair that passes the license check.
 */
public class EnterSerialNumber extends SynaManHandler {

    @Override
    public boolean handle() {

        // Load all parameters
        String company = request.getParameter("company");
        String sn = request.getParameter("sn");

        // Did user press save button? If this parameter is present, the values
        // were submitted. If not, then dispatch to the jsp
        if (company == null) {
            dispatchToJsp("SerialNumber.jsp");
            return true;
        }

        LicenseManager licman = new LicenseManager();
        // Only a result of 0 is treated as invalid; any other value is saved.
        int result = licman.checkLicenseKey(sn, company);

        // Check if the values were valid
        if (result == 0) {
            request.setAttribute("errorMessage", "Invalid value specified. Please try again");
            dispatchToJsp("SerialNumber.jsp");
            return true;
        }

        try {
            // Persist to config
            AppConfig.getInstance().setConfigValue("company", company);
            AppConfig.getInstance().setConfigValue("sn", sn);
            AppConfig.getInstance().saveConfig();

            // Redisplay about
            worker.forwardTo("about", request, response);
        } catch (InvalidInputException e) {
            LoggingFW.log(40000, this, e.getMessage());
            displayInternalServerError();
        }

        return true;
    }
}
