package com.velronia.wefmanager.client;

/**
 * Used as the default target server when the code runs as an applet.
 * 
 *
 */
public final class DefaultServerConnection extends ServerConnection {
			
}
