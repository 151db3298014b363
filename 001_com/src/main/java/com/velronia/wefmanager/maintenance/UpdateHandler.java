/*
 * A maintenance handler that routes the q parameter either to the inherited download-new-version
 * flow or to clearing the update state. It always returns true.
 */
package com.velronia.wefmanager.maintenance;

import com.velronia.sradef.handler.DownloadNewVersion;
import com.velronia.sradef.util.UpdateState;

/**
 * q=p delegates to {@link DownloadNewVersion}, q=r clears the update state.
 * Any other value of "q" results in a 404.
 */
public final class UpdateHandler extends DownloadNewVersion {

	public final boolean handle() {

		String operation = this.request.getParameter( "q");
		if( operation != null && operation.equals("p")) {
			// The parent's return value is discarded, and this method returns true regardless.
			super.handle();
			return true;
		} 
		if( operation != null && operation.equals("r"))
		{
			// The update state is set to the empty string rather than removed.
			UpdateState.getInstance().setValue( "");
			this.displayText("ok");
			return true;
		}
		
		send404();
		return true;
	}	
	
	
}
