/*
 * Rejects a request by storing a fixed unauthorized-access message, with HTML markup, in errorMsg
 * and forwarding to GenericError.jsp; it always reports the request as handled.
 */
package com.velronia.wefmanager.handler;

import com.velronia.sradef.servlet.handler.BaseHandler;

public class Unauthorized extends BaseHandler {
	
	public boolean handle() {
		request.setAttribute("errorMsg", "<h1>Unauthorized access</h1>You are not authorized to access this resource. This event has been logged." );
		dispatchToJsp("GenericError.jsp");
		return true;
	}

}
