/*
 * Shows the existing public links on ExistingPublicLinks.jsp, removing one first when asked. With
 * st=removeLink, the link named by the id parameter is removed and the link store saved before the
 * refreshed list is rendered.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.util.PublicLinkManager;

import java.util.List;

public class ViewExistingPublicLinks extends SynaManHandler {
	
	/**
	 * The full link list is always passed to the page; for worker type 1 the login id is also set
	 * as lun.
	 */
	private void showExistingLinks() {
		int wtype = worker.getWorkerType();
		List ret = PublicLinkManager.getInstance().getExistingLinks();
		if ( wtype == 1 ) {
			request.setAttribute("lun", worker.getLoginId());
		}
		request.setAttribute("existingLinks", ret);
		dispatchToJsp("ExistingPublicLinks.jsp");
	}
	
	

	/**
	 * Shows the existing public links, removing one first when requested.
	 */
	public boolean handle() {
		super.handle();
		String tab = request.getParameter("st");
		request.setAttribute("selectedTab", "Configuration");

		if ( tab !=null && tab.equals("removeLink") ) {
			String linkUid = request.getParameter("id");
			LoggingFW.log(20000, this, "Removing public link: " + linkUid + ". Login ID: " + worker.getLoginId() + ", client IP: " + request.getRemoteAddr());
			// Saving immediately after removal persists the change before the updated list is read
			// and shown.
			PublicLinkManager.getInstance().removeLink(linkUid);
			PublicLinkManager.getInstance().saveLinks();
			showExistingLinks();
		} else {
			showExistingLinks();
		}
		return true;
	}
}
