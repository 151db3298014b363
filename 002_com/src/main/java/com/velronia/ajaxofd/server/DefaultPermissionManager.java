/*
 * Implements PermissionManager by answering isHalaal with false for every request and path, so
 * nothing is permitted while it is in place.
 */
package com.velronia.ajaxofd.server;

import com.velronia.ajaxofd.contract.PermissionManager;

import javax.servlet.http.HttpServletRequest;

/**
 * Used by FolderManager until the application sets its own permission manager: lists nothing.
 */
public class DefaultPermissionManager implements PermissionManager {

	public boolean isHalaal(HttpServletRequest request, String path) {
		return false;
	}
}
