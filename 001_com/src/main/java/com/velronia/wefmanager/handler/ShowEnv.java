/*
 * Sets the shared configuration-tab flag through the parent handler, then renders ShowEnv.jsp.
 */
package com.velronia.wefmanager.handler;

public class ShowEnv extends SynaManHandler {
	public boolean handle() {
		super.handle();
		
		dispatchToJsp("ShowEnv.jsp");
		return true;
	}
}
