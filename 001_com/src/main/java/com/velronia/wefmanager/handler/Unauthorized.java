/*
 * Renders GenericError.jsp with a fixed HTML unauthorized-access message. This handler itself does
 * no logging.
 */
package com.velronia.wefmanager.handler;

import com.velronia.sradef.servlet.base.BaseHandler;

/**
 * This handler is responsible for showing an error page whenever someone tries to
 * directly access a resource without authorization.
 */
public class Unauthorized extends BaseHandler {
	public boolean handle() {
		request.setAttribute("errorMsg", "<h1>Unauthorized access</h1>You are not authorized to access this resource. This event has been logged.");
		dispatchToJsp("GenericError.jsp");
		return true;
	}
}
