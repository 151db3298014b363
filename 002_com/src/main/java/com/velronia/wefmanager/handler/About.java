/*
 * Fills the request for the About page and dispatches to About.jsp. It reads the serial number and
 * company from AppConfig and derives a trial-days text from LicenseManager. For users at level 2
 * or above it then shows either a trial note or a support-expiry date obtained through
 * BuildExpiryChecker. The serial's length and layout pick the edition text, and the license status
 * decides whether a purchase or an upgrade link is shown.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.util.LicenseManager;
import com.velronia.wefmanager.util.BuildExpiryChecker;

public class About
  extends SynaManHandler
{
  public About() {}
  
  @Override
  public boolean handle()
  {
    super.handle();
    
    request.setAttribute("hideForms", "true");
    

    String serialNumber = AppConfig.getInstance().getStringValue("sn", "N/A").trim();
    request.setAttribute("company", AppConfig.getInstance().getStringValue("company", "Not Registered").trim());
    String userId = worker.getLoginId();
    if (userId == null) userId = "";
    // The serial number attribute is set only for the login admin, compared ignoring case; a
    // missing login is treated as empty.
    if (userId.equalsIgnoreCase("admin")) {
      request.setAttribute("serialNumber", serialNumber);
    }
    

    LicenseManager lm = new LicenseManager();
    int licenseStatus = lm.getLicenseStatus();
    boolean isTrial = false;
    
    int daysLeft = LicenseManager.getDaysSinceInstall();
    // Any positive value is shown as remaining trial days and marks the session as a trial, which
    // later replaces the support-expiry lookup with a fixed note.
    if (daysLeft > 0) {
      request.setAttribute("trialDaysLeft", " - Trial " + daysLeft + " day(s) remaining");
      isTrial = true;
    } else {
      request.setAttribute("trialDaysLeft", "");
    }
    

    boolean renewalError = false;
    if ((worker.getUserLevel() >= 2) && 
      (isTrial)) {
      request.setAttribute("sceo", "Free support until trial is expired");
      request.setAttribute("afscr", "false");
    }
    else if (worker.getUserLevel() >= 2)
    {
      // A refresh is forced when the last check is more than 300000 ms (five minutes) old.
      boolean forceCheck = BuildExpiryChecker.getInstance().getLastCheckTime() < System.currentTimeMillis() - 300000L;
      if (forceCheck) {
        LoggingFW.log(10000, this, "Forcefully checked for support");
      }
      
      long expiryDate = BuildExpiryChecker.getInstance().resolveExpiry(forceCheck);
      boolean supportCheckFailed = false;
      try
      {
        renewalError = BuildExpiryChecker.getInstance().isExpired(false);
      } catch (VelroniaException se) {
        request.setAttribute("sceo", "Error - network problem");
        request.setAttribute("afscr", String.valueOf(true));
        supportCheckFailed = true;
      }
      if (!supportCheckFailed) {
        // Expiry values below 1000 show an error text and exactly 1000 shows N/A; a past date is
        // wrapped in bold red, a future one is printed plainly.
        if (expiryDate < 1000L) {
          request.setAttribute("sceo", "Error - contact support");
        } else if (expiryDate == 1000L) {
          request.setAttribute("sceo", "N/A");
        } else if (expiryDate < System.currentTimeMillis()) {
          request.setAttribute("sceo", "<span style=\"color:red;font-weight:bold;\">" + CommonUtils.formatDate(expiryDate) + "</span>");
        } else {
          request.setAttribute("sceo", CommonUtils.formatDate(expiryDate));
        }
        request.setAttribute("afscr", String.valueOf(renewalError));
      }
    }
    
    boolean showPurchaseLink = worker.getUserLevel() >= 2;
    boolean showUpgradeLink = false;
    // Only serials of 31 or 41 characters yield an edition. A 31-character serial is Professional
    // when its character at index 15 is '2'. A 41-character serial must split on '-' into six
    // tokens, and its token at index 1 is described by LicenseManager.
    if ((serialNumber.length() == 31) || (serialNumber.length() == 41)) {
      if (serialNumber.length() == 31) {
        request.setAttribute("edition", serialNumber.toCharArray()[15] == '2' ? "Professional" : "Personal");
      }
      else {
        TokenList tokens = new TokenList(serialNumber, "-");
        if (tokens.size() == 6) {
          request.setAttribute("edition", lm.describeLicense(tokens.getToken(1)));
          showUpgradeLink = (licenseStatus == 2) && (showPurchaseLink);
        } else {
          request.setAttribute("edition", "N/A");
        }
      }
      
      // License statuses 2 through 10 hide the purchase link, so with status 2 a level-2 user with
      // a six-token serial gets showUpgrade instead of showPurchase.
      if ((licenseStatus > 1) && (licenseStatus <= 10)) {
        showPurchaseLink = false;
      }
    } else {
      request.setAttribute("edition", "N/A");
    }
    request.setAttribute("selectedTab", "About");
    if (showPurchaseLink) {
      request.setAttribute("showPurchase", "true");
    } else if (showUpgradeLink) {
      request.setAttribute("showUpgrade", "true");
    }
    dispatchToJsp("About.jsp");
    return true;
  }
}
