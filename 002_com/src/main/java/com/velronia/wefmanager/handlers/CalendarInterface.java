/*
 * The constructor's only effect is creating the BuildExpiryChecker singleton; the object keeps
 * nothing.
 */
package com.velronia.wefmanager.handlers;

import com.velronia.wefmanager.util.BuildExpiryChecker;

/**
 * Started by Ignition: starts the support and build expiry checks in the background.
 */
public final class CalendarInterface {

	public CalendarInterface() {
		BuildExpiryChecker.getInstance();
	}
}
