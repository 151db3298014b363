/*
 * Mutable holder for one decoded request, filled by MDHandler.buildRequestPath and parentOf, with
 * package-private fields read directly.
 */
package com.velronia.wefmanager.handler.mobile;

import java.io.File;

final class RequestPath {
	
	String mountPoint;		// Mounting point corresponding to the request. E.g. "ApacheWWW$"
	String relativePath;	// Path of the request relative to the mounting point
	File file;				// File/Folder corresponding to the request
	String rawPath;			// Raw path used in the HTML links
	/**
	 * Kept so parentOf can create the parent's holder for the same handler.
	 */
	MDHandler handler;
	
	RequestPath( MDHandler md ) {
		this.handler = md;
	}
}
