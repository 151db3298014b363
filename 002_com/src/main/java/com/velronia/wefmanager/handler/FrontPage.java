/*
 * Routes the entry request: to setup until InitialSetupComplete is true, then to mdh when the
 * worker asks for it, and otherwise to home. Only the home route returns false.
 */
package com.velronia.wefmanager.handler;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.handler.BaseHandler;

public class FrontPage extends BaseHandler {
 
	@Override
	public boolean handle() {
		if (AppConfig.getInstance().getBooleanValue("InitialSetupComplete") == false){
			worker.forwardTo("setup", request, response);
			return true;
		} else if (worker.needsMdhRedirect(request)){
			worker.forwardTo("mdh", request, response);	
			return true;
		}
		
		worker.forwardTo("home", request, response);	
		return false;
	}


}
