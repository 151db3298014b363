/*
 * Carries the parts of a requested location as MDHandler.buildRequestedPath splits them. Its
 * fields are set directly within the package, and file falls back to the mounting point when the
 * request points outside it.
 */
package com.velronia.wefmanager.handler.mobile;

import java.io.File;

/**
 * Structure class to hold mounting point and relative part of the path (i.e.
 * pointing to a file or folder) 
 *
 */
final class RequestedPath {
	String fullPath;  // Full Mounting (including $, if present) and relative path deep under the mounting point 
	String relativePath;   // Relative path under the mounting point
	String mountPath;  // Path of the mounting point
	File file;   // File object pointing to a file or a folder pointed by the relative path
}
