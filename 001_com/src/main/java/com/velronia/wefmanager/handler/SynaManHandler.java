/*
 * Common parent whose handle sets includeConfTab only for users of type 2 or higher. Subclasses
 * that call super.handle() get this flag.
 */
package com.velronia.wefmanager.handler;

import com.velronia.sradef.servlet.base.BaseHandler;

/**
 * Base handler for this product.
 */
public class SynaManHandler extends BaseHandler {

	public boolean handle(){
		if (worker.getUserType()>=2) {
			// Show the configuration tab to privileged users
			request.setAttribute("includeConfTab", "true");
		}
		return true;
	}
}
