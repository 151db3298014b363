package com.velronia.ajaxfe.audit;

import javax.servlet.http.HttpServletRequest;

/**
 * Use this interface to listen to user activities. You can
 * then write your own listener that would write the data to permanent storage
 * such as the database. 
 *  
 */
public interface AuditListener {
	
	/**
	 * This method is called when a user activity is logged. 
	 * 
	 * @param request The HttpServletRequest object
	 * @param remoteIp The User's IP address 
	 * @param username The User's ID (if one is set, otherwise it will be "-")
	 * @param actionType The action. Example: LOGIN, FILE_LIST, LOGOUT, etc
	 * @param message Some details about the event. Example: "Viewing /docs", "Uploading via public link" etc
	 */
	public  void recordActivity(HttpServletRequest request, String remoteIp, String username, String actionType, String message);
}
