/*
 * Renders the Explore view through RExplore.jsp. It first registers the logged-in user and the
 * client address with SessionManager, then passes the returned session id and a browser-switching
 * flag to the page.
 */
package com.velronia.wefmanager.handler;

import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.util.LicenseManager;
import com.velronia.wefmanager.util.SessionManager;

public class RExplore extends Explore {
	@Override
	protected void dispatchToView() {
		String sid = SessionManager.getInstance().addSession( worker.getLoggedInUser(), request.getRemoteAddr() );
		request.setAttribute("sid", sid);
		// abs is true only when allowBrowserSwitching is exactly "true" (the default when unset)
		// and the license status is at least 3.
		boolean abs = AppConfig.getInstance().getStringValue( "allowBrowserSwitching", "true").equals("true");
		abs = abs && new LicenseManager().getLicenseStatus() >= 3;
		request.setAttribute( "abs",  (abs)? "true" : "false");
		request.setAttribute("loggedInUser", worker.getLoggedInUser() );
		dispatchToJsp( "RExplore.jsp" );		
	}
}
