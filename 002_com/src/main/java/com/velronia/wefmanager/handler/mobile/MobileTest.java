/*
 * Handler that answers every request with the text "1" and reports success.
 */
package com.velronia.wefmanager.handler.mobile;

import com.velronia.sradef.servlet.handler.BaseHandler;

public class MobileTest extends BaseHandler {

	@Override
	public boolean handle() {
		
		displayText( "1" );
		
		return true;
	}

}
