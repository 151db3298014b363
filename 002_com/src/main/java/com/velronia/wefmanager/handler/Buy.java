/*
 * Shows the purchase page and applies a serial number. With st=apply, the sn key and co company
 * are checked through LicenseManager, both are stored in AppConfig and saved, and control passes
 * to the about operation. Any failure on that path falls through to a single error page. Otherwise
 * three prices are fetched, the last positive ones are kept in static fields shared by all
 * requests, and request attributes are filled for Purchase.jsp.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.util.LicenseManager;
import com.velronia.wefmanager.util.PriceFetcher;

public class Buy extends SynaManHandler {
    /**
     * Static, so the price is kept across requests; -1 means no positive price has been fetched
     * yet, which makes the page show the placeholder text instead.
     */
    private static double peCost = -1.d;
    private static double eeCost = -1.d;
    private static double u2eCost = -1.d;

    @Override
    public boolean handle() {
        super.handle();
        String op = request.getParameter("st");
        if (op != null && op.equals("apply")) {
            String key = request.getParameter("sn");
            String company = request.getParameter("co");
            LicenseManager lm = new LicenseManager();
            int numLicenses;
            numLicenses = lm.checkLicenseKey(key, company);
            // Only a positive value from checkLicenseKey goes on to store the key; zero or a
            // negative value drops straight to the error page.
            if (numLicenses > 0) {
                try {
                    // When setConfigValue returns false, the value is written with addConfigValue
                    // instead; the same pattern follows for sn.
                    if (!AppConfig.getInstance().setConfigValue("company",
                            company)) {
                        AppConfig.getInstance().addConfigValue("company",
                                company, (short) 1);
                    }
                    if (!AppConfig.getInstance().setConfigValue("sn",
                            key)) {
                        AppConfig.getInstance().addConfigValue("sn",
                                key, (short) 1);
                    }
                    // Both values are persisted before control passes to the about operation, and
                    // the early return keeps the error page below from also being shown.
                    AppConfig.getInstance().saveConfig();

                    worker.executeOperation("about", request, response);
                    return true;
                } catch (InvalidInputException e) {
                }
            }
            // Reached when the key check fails or when one of the config calls throws
            // InvalidInputException.
            this.displayError("Error occurred",
                    "Error occurred while applying the new serial number. Please it applying it manually. An email is sent to you with instructions.");
        } else {

            String cost = "Displayed on the next page";

            String costFetchBase = "https://www.vendor.example/StoreWebApp/CaptureQuantity.do?";
            // The reply URL points back at this operation with st=apply; the |value|, |numLic| and
            // |coName| markers are not replaced here and go out unchanged as the f2 attribute.
            String f2 = getPageUrlHost()+ "app?operation=" + worker.getOperationName()
            + "&st=apply&&sn=|value|&nl=|numLic|&co=|coName|";

            PriceFetcher pf = new PriceFetcher();
            double price = pf.getCost(28, 1);
            // A non-positive result leaves the earlier cached value in place, so a failed fetch
            // still shows the last known price.
            if (price > 0.0d) {
                peCost = price;
            }
            price = pf.getCost(33, 1);
            if (price > 0.0d) {
                eeCost = price;
            }

            price = pf.getCost(34, 1);
            if (price > 0.0d) {
                u2eCost = price;
            }

            // For example, eeCost still at -1 after a failed first fetch gives the placeholder
            // text, while a cached 12.5 gives the formatAmount text.
            if (eeCost > 0) {
                request.setAttribute("eeCost", CommonUtils.formatAmount(eeCost));
            } else {
                request.setAttribute("eeCost", cost);
            }
            if (u2eCost > 0) {
                request.setAttribute("u2eCost", CommonUtils.formatAmount(u2eCost));
            } else {
                request.setAttribute("u2eCost", cost);
            }
            if (peCost > 0) {
                request.setAttribute("peCost", CommonUtils.formatAmount(peCost));
            } else {
                request.setAttribute("peCost", cost);
            }

            // Each link preselects a quantity of 1 with support checked for its product.
            request.setAttribute("pelink", costFetchBase
                    + "txt28_1=1&chkSupport28_1=checked");
            request.setAttribute("eelink", costFetchBase
                    + "txt33_1=1&chkSupport33_1=checked");
            request.setAttribute("u2elink", costFetchBase
                    + "txt34_1=1&chkSupport34_1=checked");
            request
            .setAttribute("purchaseUrl",
            "https://www.vendor.example/StoreWebApp/CaptureQuantity.do");

            request.setAttribute("f2", f2);
            request.setAttribute("lt", new LicenseManager().getLicenseStatus());
            dispatchToJsp("Purchase.jsp");

        }
        return true;
    }

}
