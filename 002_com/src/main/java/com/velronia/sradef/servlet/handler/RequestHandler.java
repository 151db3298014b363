/*
 * Name and level accessors; Worker implements them over its login and level fields.
 */
package com.velronia.sradef.servlet.handler;

/**
 * The session worker as the web service's session lookup sees it.
 */
public interface RequestHandler {
	String getUserName();

	void setUserName(String userName);

	int getUserLevel();

	void setUserLevel(int level);
}
