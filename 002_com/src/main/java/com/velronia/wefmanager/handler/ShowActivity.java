/*
 * Puts ActivityLog's current activities into the "activities" request attribute and renders
 * Activity.jsp.
 */
package com.velronia.wefmanager.handler;

import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.wefmanager.util.ActivityLog;

public class ShowActivity extends BaseHandler {

	public boolean handle() {
		request.setAttribute("activities", ActivityLog.getInstance().getActivities());
		dispatchToJsp("Activity.jsp");
		return true;
	}
}
