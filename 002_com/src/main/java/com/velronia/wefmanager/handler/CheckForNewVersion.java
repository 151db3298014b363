/*
 * Checks through VersionManager whether a newer version exists and picks the page to show. With no
 * update, CheckVersionResults.jsp is shown with isAvailable=no. With an update, a license status
 * above 1 other than 100 has BuildExpiryChecker fill request attributes. The cd attribute then
 * decides the page: absent or "o" gives the results page, "p" gives the support renewal page with
 * the purchase form action, and anything else gives an error. A VelroniaException from the check
 * shows a connectivity error.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.sradef.servlet.base.BaseHandler;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.util.BuildExpiryChecker;
import com.velronia.wefmanager.util.LicenseManager;

public class CheckForNewVersion extends BaseHandler {

    @Override
    public boolean handle() {
        try {
            if (VersionManager.getInstance().checkForNewVersion()) {
                request.setAttribute("isAvailable", "yes");

                int rr = new LicenseManager().getLicenseStatus();

                // A status of 0, 1 or 100 skips populateStatusAttributes, leaving cd as the
                // request already holds it.
                if (rr > 1 && rr != 100) {
                    BuildExpiryChecker.getInstance().populateStatusAttributes(
                            request, 0);
                }

                if (request.getAttribute("cd") == null
                        || request.getAttribute("cd").equals("o")) {
                    dispatchToJsp("CheckVersionResults.jsp");
                } else if (request.getAttribute("cd").equals("p")) {
                    request.setAttribute("faction",
                    "https://www.vendor.example/StoreWebApp/CaptureQuantity.do");
                    dispatchToJsp("RenewSupport.jsp");
                } else {
                    this.displayError("Error",
                            "An error occurred while checking for new version. Please contact <a href='mailto:support@vendor.example'>Vendor Support</a> with your serial number to get more details about this error");
                }
            } else {
                request.setAttribute("isAvailable", "no");
                dispatchToJsp("CheckVersionResults.jsp");
            }
        } catch (VelroniaException e) {
            this.displayError("Error",
                    "Unable to check if a new version is available. Ensure your server is able to go out on the Internet using the HTTP port.");
        }
        return true;
    }

}
