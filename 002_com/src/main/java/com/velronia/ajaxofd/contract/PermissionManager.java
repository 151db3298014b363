package com.velronia.ajaxofd.contract;

import javax.servlet.http.HttpServletRequest;

/**
 * Decides whether the caller of a request may list the given server path.
 */
public interface PermissionManager {

	/**
	 * @return true if the request may list 'path'
	 */
	boolean isHalaal(HttpServletRequest request, String path);
}
