/*
 * Maps the configured HTTP, second HTTP and HTTPS ports through UPnP when the useUPnP setting is
 * on, and shuts UPnP down when it is off. startUpnpAsync gives UpnpStartupTask a reference to this
 * manager; on a new thread the task disables UPnP, waits, then calls enableUpnp.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.ant.NetUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.upnp.UpnpPortMapper;

/**
 * Manages UPnP startup and shutdown. 
 */
public final class UpnpManager
{
	/**
	 * Establishes UPnP port mappings for the configured HTTP and HTTPS ports.
	 * If UPnP is disabled, existing mappings are brought down instead.
	 */
	public final void enableUpnp() {

		final boolean enabled = AppConfig.getInstance().getBooleanValue( "useUPnP");
		if( ! enabled) {
			disableUpnp();
			return;
		}
		
		// Establish UPnP
		String ip = AppConfig.getInstance().getStringValue( "httpIP");
		if( ip == null || ip.trim().length() == 0) {
			// An empty or missing httpIP setting falls back to the detected local address.
			ip = NetUtils.getLocalIpAddress();
		}
		
		// Nothing is mapped for the loopback address, and mappings that already exist are left as
		// they are.
		if( ip.equals( "127.0.0.1")) return;
		
		final int httpPort1 = AppConfig.getInstance().getIntValue( "httpPort", -1);
		// Each port defaults to -1 and is mapped only when positive, so an unset port is skipped
		// without affecting the others.
		if( httpPort1 > 0) {
			LoggingFW.log( 20000, this, "Enabling UPnP on port " + httpPort1 + ", IP: " + ip);
			UpnpPortMapper.getInstance().addPortMapping( ip, httpPort1, "SynaMan-Http1");
		}
		
		final int httpPort2 = AppConfig.getInstance().getIntValue( "httpPort2", -1);
		if( httpPort2 > 0) {
			LoggingFW.log( 20000, this, "Enabling UPnP on port " + httpPort2 + ", IP: " + ip);
			UpnpPortMapper.getInstance().addPortMapping( ip, httpPort2, "SynaMan-Http2");
		}
		
		final int sslPort = AppConfig.getInstance().getIntValue( "httpPortSSL", -1);
		if( sslPort > 0) {
			LoggingFW.log( 20000, this, "Enabling UPnP on port " + sslPort + ", IP: " + ip);
			UpnpPortMapper.getInstance().addPortMapping( ip, sslPort, "SynaMan-Https");
		}
	}
	
	/**
	 * Attempts to bring down UPnP on a separate thread, waits 
	 * five seconds and then another shot is made to establish 
	 * UPnP again.
	 */
	public final void startUpnpAsync() {
		final boolean enabled = AppConfig.getInstance().getBooleanValue( "useUPnP");
		if( ! enabled) {
			disableUpnp();
			return;
		}
		final UpnpStartupTask upnpStartupTask = new UpnpStartupTask( this);
		final Thread t = new Thread( upnpStartupTask);
		t.start();
	}
	
	/**
	 * Disable UPnP
	 */
	public final void disableUpnp() {
		try {
			UpnpPortMapper.getInstance().shutdown();
		}
		catch( final Throwable th) {
			LoggingFW.log( 40000, this, "Unable to shutdown UPnP. " + th.getMessage());
		}
	}
}
