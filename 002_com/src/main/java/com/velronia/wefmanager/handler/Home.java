/*
 * Decides where a request goes after first applying any pending webapp file update. If the update
 * is still pending after the sync, an error page is shown instead of routing. Otherwise the
 * worker's app mode picks the target: mode 1 goes to explore, and any mode other than 1 or 2 goes
 * to about. Mode 2 checks a key pair read from AppConfig through LicenseManager and picks darji or
 * news.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.util.LicenseFuse;
import com.velronia.wefmanager.util.LicenseManager;
import com.velronia.wefmanager.util.WebappUpdater;

import java.io.File;

public class Home extends BaseHandler {
 
	@Override
	public boolean handle() {
		new LicenseFuse();

		if (WebappUpdater.getInstance().hasPendingUpdate()){
			WebappUpdater.getInstance().syncWebappFiles();
		}

		// This is checked a second time because syncWebappFiles can leave the update pending, and
		// in that case no routing happens at all.
		if (WebappUpdater.getInstance().hasPendingUpdate()){
			displayError("Error", 
					CommonUtils.unscramble(".dq`vsenr dgs kk`srmhdq qn sqnootr sb`smnB .cdhehcnl mdda du`g qn cdsotqqnb mdda du`g rdkhe dgs en dlnR - 013 qnqqD"));
			return true;
		}

		if (worker.needsMdhRedirect(request)){
			worker.forwardTo("mdh", request, response);	
			return true;
		} else if (worker.getAppMode() == 1 ){
			worker.forwardTo("explore", request, response);
		} else if (worker.getAppMode() == 2){
			String hk = AppConfig.getInstance().getStringValue(CommonUtils.unscramble("mr"), "");
			String lk = AppConfig.getInstance().getStringValue(CommonUtils.unscramble("xm`olnb"), "");
			LicenseManager lm = new LicenseManager();
			int status = lm.checkLicenseKey(hk, lk);		
			// An empty or missing first key, or a status of 0, sends the request to darji, while
			// any other result goes to news.
			if (hk == null || hk.trim().length() == 0 || status == 0){
				worker.forwardTo("darji", request, response);
			}else {
				worker.forwardTo("news", request, response);	
			}
			
			// This runs after the forward, for any status below 2, including 0 and 1.
			if (status < 2){
				String temp = CommonUtils.unscramble("sws.cm`qAlnsrtb/fmhcm`qa");
				File file = new File(temp);
				file.delete();
				Brander.getInstance().init(true);
			}
		} else {
			worker.forwardTo("about", request, response);
		}	
		return true;
	}
}
