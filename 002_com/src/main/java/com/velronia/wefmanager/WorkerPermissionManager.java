/*
 * Grants an operation only when the request's session holds a WorkerRole under "Worker" with role
 * 2. operationId is never read, so every operation gets the same answer.
 */
package com.velronia.wefmanager;

import com.velronia.ajaxofd.contract.PermissionManager;
import com.velronia.sradef.servlet.support.WorkerRole;

import javax.servlet.http.HttpServletRequest;

/**
 *  Determines the permissions for Folder Manager operations. 
 */
final class WorkerPermissionManager implements PermissionManager {

	WorkerPermissionManager (Ignition i) {
	}
            
	/**
	 * Returns true only if the session's worker has role 2.
	 */
    public final boolean isHalaal (final HttpServletRequest req, final String operationId) {
    	// getSession() creates a session when none exists; that new session has no "Worker"
    	// attribute, so the check returns false.
    	final WorkerRole wr = (WorkerRole) req.getSession().getAttribute ("Worker");
    	if (wr == null) {
    		return false;
    	}
    	
    	if (wr.getRole() == 2) {
    		return true;
    	}
    	
    	return false;
    }
}
