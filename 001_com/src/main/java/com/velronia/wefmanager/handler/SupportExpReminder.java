/*
 * Shows the support-expiry reminder page, or records a request to stop reminding. Access requires
 * a FeatureChecker level of at least 2. With st=nomore, it stores doNotReminderForSE=true and
 * redirects home. Otherwise it reads the expiry time and pricing through StatusCache, chooses
 * between SuppPNow.jsp and SuppExpReminder.jsp, and starts a background SupportReminderTask.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.ResourceDirector;
import com.velronia.wefmanager.util.FeatureChecker;
import com.velronia.wefmanager.util.StatusCache;

/**
 * This handler shows a support expiry reminder. It is called when
 * support is about to expire or expired already.
 */
public class SupportExpReminder extends SynaManHandler {
	public boolean handle(){
		// check if support page should be shown at all
		FeatureChecker fb = new FeatureChecker();
		int featureLevel = fb.getFeatureLevel();
		if (featureLevel < 2){
			displayError("Error", "Operation not permitted at present");
		} else{
			String jpVal = null;
			// The assignment inside the condition reads st and null-checks it before equals is
			// called.
			if ((jpVal = request.getParameter("st")) != null && jpVal.equals("nomore")){
				// Do not bother to remind more often
				try {
					if (!AppConfig.getInstance().setConfigValue("doNotReminderForSE", "true")){
						AppConfig.getInstance().addConfigValue("doNotReminderForSE", "true", (short) 4);
					}
					AppConfig.getInstance().saveConfig();
					
				} catch (InvalidInputException e) {
					// A save failure is only logged, and the user is redirected home either way.
					LoggingFW.log(40000, this, "Unable to save don't bother reminder");
				}
				worker.redirect("home", request, response);
				
			} else{
				// Check if support is about to expire
				long expTime = StatusCache.getInstance().refreshExpiryTime(false);
				// On failure the internal-server-error page is shown, and no background task is
				// started.
				if (!StatusCache.getInstance().loadPricing(request, 15)){
					 // Unable to get cost information
					displayInternalServerError();
					
				} else{

					request.setAttribute("faction", ResourceDirector.getInstance().getVendorUrlAndPath(true) + "CaptureQuantity.do");
					
					// Determine whether support has expired or it is only about to expire
					if (expTime < System.currentTimeMillis()){						
						request.setAttribute("hasExpired", "true");
					} else{
						request.setAttribute("hasExpired", "false");
					}
					
					float cost = 0;
					// A cost of zero or below is treated as a fetch failure; for example, "0.0"
					// leads to the error page.
					if ((cost = Float.parseFloat(request.getAttribute("cost").toString())) <= 0){
						LoggingFW.log(40000, this, "Unable to fetch support cost");
						displayInternalServerError();
						
					} else{

						request.setAttribute("expDate", CommonUtil.formatDate(expTime));
						
						// Set parameters to show support form only
						request.setAttribute("hideForms", "true");

						// jp=true selects SuppPNow.jsp. Any other value, or no value, selects the
						// reminder page.
						if (request.getParameter("jp") != null && request.getParameter("jp").equals("true")){
							dispatchToJsp("SuppPNow.jsp");
						} else{
							dispatchToJsp("SuppExpReminder.jsp");
						}
						
						(new Thread(new SupportReminderTask())).start();
					}
				}
				
			}
		}
		
		return true;
	}
}
