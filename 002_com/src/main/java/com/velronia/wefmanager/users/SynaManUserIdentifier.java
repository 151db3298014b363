package com.velronia.wefmanager.users;

import com.velronia.ajaxfe.audit.UserIdResolver;
import com.velronia.sradef.servlet.session.WorkerRole;

import javax.servlet.http.HttpServletRequest;

/**
 *
 * This class implements getUserCurrentUserId() required by the UserIdResolver interface. This method
 * lets the framework identify the user. This implementation gets the logged on user name
 * from SEFM.
 *
 *
 */
public class SynaManUserIdentifier implements UserIdResolver {

	/**
	 * Returns "-" when the session has no "Worker" attribute or its id is zero or negative, and
	 * the login name otherwise. getSession() creates a session if none exists.
	 */
	public String getUserCurrentUserId(HttpServletRequest req) {

		WorkerRole worker = null;

		worker = (WorkerRole) req.getSession().getAttribute("Worker");

		if (worker == null) {
			return "-";
		}

		if (worker.getId() <= 0) {
			return "-";
		}

		return worker.getLoginName();
	}

}
