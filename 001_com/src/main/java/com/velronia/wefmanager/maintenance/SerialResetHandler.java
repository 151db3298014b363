/*
 * A maintenance handler that picks one of three actions from the c parameter: clear the stored
 * serial number, run the reset utility, or answer 404. It always reports the request as handled.
 */
package com.velronia.wefmanager.maintenance;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.handler.SynaManHandler;
import com.velronia.wefmanager.util.ResetUtility;

/**
 * c=y clears the stored serial number, c=r runs the reset utility.
 */
public final class SerialResetHandler  extends SynaManHandler {

	public final boolean handle() {
		
		String c = request.getParameter( "c");
		if( c != null && c.equals( "y"))
		{
			try {
				// The value is set and then saved. An InvalidInputException from either step
				// answers no instead of ok.
				AppConfig.getInstance().setConfigValue( "sn", "");
				AppConfig.getInstance().saveConfig();
				
				this.displayText( "ok");
				
			} catch (InvalidInputException e) {
				this.displayText( "no");
			}			
			
			return true;
		}

		if( c != null && c.equals( "r"))
		{
			// reset is static, so the new instance is created only for its constructor and then
			// discarded.
			new ResetUtility();
			ResetUtility.reset();
			
			this.displayText( "ok");
			return true;
		}
		
		send404();
		return true;	
		
	}	
}
