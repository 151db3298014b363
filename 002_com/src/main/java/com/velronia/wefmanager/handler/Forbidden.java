/*
 * Answers every request by rendering Forbidden.jsp and reports the request as handled.
 */
package com.velronia.wefmanager.handler;

public class Forbidden extends SynaManHandler {
 
	@Override
	public boolean handle() {
		dispatchToJsp("Forbidden.jsp");
		return true;
	}
}
