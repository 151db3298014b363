/*
 * Worker implements it: getId is its session number, getLoginName its login.
 */
package com.velronia.sradef.servlet.session;

/**
 * The session worker as the user-id lookup sees it.
 */
public interface WorkerRole {
	int getId();

	String getLoginName();
}
