package com.velronia.ajaxfe.audit;

import javax.servlet.http.HttpServletRequest;

/**
 * Used to get the user id of the user logged into the application. It will be 
 *  called by the framework when writing logs
 */
public interface UserIdResolver {
	/**
	 * Returns the UserID currently in context of the supplied HTTPServletRequest object
	 * @param request The HTTPServletRequest object
	 * @return The UserID for the current context
	 */
	public String getUserCurrentUserId(HttpServletRequest request);
}
