/*
 * Shows the support-expiry reminder, or records that it should stop appearing. Requests are
 * refused while the license status is below 2. With st=nomore, doNotReminderForSE is saved as true
 * and the request forwards home. Otherwise BuildExpiryChecker fills the request with status
 * attributes, a reminder or pay-now page is rendered, and SupportExpReminderTask is started on a
 * new thread.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.ResourceDirector;
import com.velronia.wefmanager.util.BuildExpiryChecker;
import com.velronia.wefmanager.util.LicenseManager;

public class SupportExpReminder extends SynaManHandler {

	public boolean handle() {

		LicenseManager lMgr = new LicenseManager();
		int lstatus = lMgr.getLicenseStatus();
		if (lstatus < 2) {
			displayError("Error", "Operation not permitted at present");
			return true;
		}

		String st = request.getParameter("st");

		if (st != null && (st.equals("nomore"))) {

			try {
				if (!AppConfig.getInstance().setConfigValue("doNotReminderForSE", "true")) {
					AppConfig.getInstance().addConfigValue("doNotReminderForSE", "true", (short) 4);
				}
				AppConfig.getInstance().saveConfig();

			} catch (InvalidInputException iie) {
				LoggingFW.log(40000, this, "Unable to save don't bother reminder");
			}

			worker.forward("home", request, response);

		} else {

			long expDate = BuildExpiryChecker.getInstance().resolveExpiry(false);

			// This comes before the cost parse below, which reads a "cost" request attribute that
			// nothing else in this method sets. A false return ends the request with an internal
			// server error.
			if (!BuildExpiryChecker.getInstance().populateStatusAttributes(request, 15)) {
				displayInternalServerError();
				return true;
			}

			request.setAttribute("faction", ResourceDirector.getInstance().getVendorUrlAndPath(true) + "CaptureQuantity.do");

			// An expiry time equal to the current millisecond counts as not expired.
			if (expDate < System.currentTimeMillis()) {
				request.setAttribute("hasExpired", "true");
			} else {
				request.setAttribute("hasExpired", "false");
			}

			float cost = Float.parseFloat(request.getAttribute("cost").toString());

			// A cost of zero or less is logged and shown as an internal error, and no page or
			// background task follows.
			if (cost <= 0) {
				LoggingFW.log(40000, this, "Unable to fetch support cost");
				displayInternalServerError();
			} else {
				request.setAttribute("expDate", CommonUtils.formatTimestamp(expDate));
				request.setAttribute("hideForms", "true");
				// Only jp=true selects SuppPNow.jsp; any other value, or none, shows
				// SuppExpReminder.jsp.
				if (request.getParameter("jp") != null && request.getParameter("jp").equals("true")) {
					dispatchToJsp("SuppPNow.jsp");
				} else {
					dispatchToJsp("SuppExpReminder.jsp");
				}
				// Run the follow-up task in the background
				SupportExpReminderTask task = new SupportExpReminderTask(this);
				new Thread(task).start();
			}
		}

		return true;
	}

}
