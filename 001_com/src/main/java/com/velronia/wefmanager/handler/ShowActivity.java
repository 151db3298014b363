/*
 * Puts the ActivityTracker singleton's activity list on the request as "activities" and renders
 * Activity.jsp.
 */
package com.velronia.wefmanager.handler;

import com.velronia.sradef.servlet.base.BaseHandler;
import com.velronia.wefmanager.util.ActivityTracker;

/**
 * Shows recent user activities.
 */
public class ShowActivity extends BaseHandler {
	
	public boolean handle(){
		
		request.setAttribute("activities", ActivityTracker.getInstance().getActivities());
		
		dispatchToJsp("Activity.jsp");
		
		return true;
	}
}
