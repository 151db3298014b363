/*
 * Runnable for a new thread: it brings UPnP down, waits five seconds, then calls enableUpnp on the
 * owning manager.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.CommonUtils;

/**
 * Starts UPnP on a separate thread.
 */
final class UpnpStartupTask implements Runnable 
{
	private UpnpManager owner = null;
	
	UpnpStartupTask( final UpnpManager anOwner) {
		owner = anOwner;
	}
	
	@Override
	public final void run() {
		owner.disableUpnp();
		CommonUtils.sleep( 5000);	// Sleep for five seconds
		owner.enableUpnp();
	}
}
