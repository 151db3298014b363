/*
 * Saves or shows the server branding settings. With st=save it reads either textual or image
 * branding fields from the request and writes them through Brander's createBrandingFile, then
 * reinitialises Brander. It refreshes the image and BrandingTemplate only when the template URL
 * changed, stores the autoUpdateTemplate4TB flag in AppConfig, and forwards to "aconfig" with a
 * status message. Any other st shows SBrandIntro.jsp with the branding folder path.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.util.BrandingTemplate;
import com.velronia.wefmanager.util.LicenseManager;

public class SBrand extends SynaManHandler {

	public boolean handle() {
		super.handle();
		dealWithIt();
		return true;
	}

	protected void dealWithIt() {

		String st = request.getParameter("st");
		String isAdmin = "false";

		request.setAttribute("breadcrumbs",
				"<a href='app'>Home</a> &raquo; <a href='app?operation=isp'>ISP Tools</a> &raquo; Server branding");

		if (st != null && st.equals("save")) {

			String bType = request.getParameter("bType");

			String line1 = null;
			String line2 = null;
			String logoImage = null;
			String imageAnchor = null;
			String templateUrl = null;
			String expTitle = request.getParameter("expTitle");

			// Any bType other than "textual" is treated as image branding, and the fields of the
			// unused kind are passed as empty strings.
			if (bType.equals("textual")) {

				line1 = request.getParameter("line1");
				line2 = request.getParameter("line2");
				logoImage = "";
				imageAnchor = "";

			} else {

				line1 = "";
				line2 = "";
				logoImage = request.getParameter("logoImage");
				imageAnchor = request.getParameter("imageAnchor");

			}

			templateUrl = request.getParameter("templateUrl");

			// A custom template URL is only kept above license status 2
			LicenseManager lMgr = new LicenseManager();
			int licenceStatus = lMgr.getLicenseStatus();
			if (licenceStatus <= 2) {
				templateUrl = "";
			}

			// Captured before createBrandingFile and init run, so it compares against the URL in
			// effect before this save.
			boolean urlWasDifferent = false;
			if (!Brander.getInstance().getCustomTemplateUrl().equals(templateUrl)) {
				urlWasDifferent = true;
			}

			Brander.getInstance().createBrandingFile(line1, line2, logoImage, imageAnchor, "", expTitle, templateUrl);

			Brander.getInstance().init(true);
			Brander.getInstance();
			if (urlWasDifferent) {
				// In this scenario, the image file will require changes
				Brander.getInstance().initializeImage();

				// In this scenario, the template will require changes
				BrandingTemplate.getInstance().reload();

			}

			// The checkbox only has to be present, since its value is ignored; the outcome is kept
			// in isAdmin as the string "true" or "false".
			if (request.getParameter("autoUpdateTemplate") != null) {
				isAdmin = "true";
			}
			try {
				// A false return from setConfigValue means the key was not set, so it is added
				// with the short argument 4. A save failure is only logged and does not change the
				// message shown.
				if (!AppConfig.getInstance().setConfigValue("autoUpdateTemplate4TB", isAdmin)) {
					AppConfig.getInstance().addConfigValue("autoUpdateTemplate4TB", isAdmin, (short) 4);
				}
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}

			// A non-null load status from BrandingTemplate is reported as the error even when
			// nothing was reloaded in this request.
			if (BrandingTemplate.getInstance().getLoadStatus() != null) {
				request.setAttribute("errorMessage", "ERROR: " + BrandingTemplate.getInstance().getLoadStatus());
			} else {
				request.setAttribute("errorMessage", "Parameters saved successfully");
			}

			worker.forward("aconfig", request, response);
			

		} else {
			request.setAttribute("brandingFolder", Brander.getInstance().getBrandingFolder().getAbsolutePath());
			dispatchToJsp("SBrandIntro.jsp");
		}

	}

}
