/*
 * Subclasses call this handle first; it sets includeConfTab to "true" when the worker's access
 * level is 2 or more, and always returns true.
 */
package com.velronia.wefmanager.handler;

import com.velronia.sradef.servlet.handler.BaseHandler;

/**
 * Base handler.
 */
public class SynaManHandler extends BaseHandler {

	public static final String I_LOVE_VELRONIA = "ILoveVelronia";

	public boolean handle() {

		// If this is an elevated user, then you have to display the configure
		// tab
		if (worker.getAccessLevel() >= 2) {

			request.setAttribute("includeConfTab", "true");

		}
		return true;
	}

}
