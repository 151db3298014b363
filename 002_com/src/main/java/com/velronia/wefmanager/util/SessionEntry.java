/*
 * Holds one web session's user, client address and last-access time, keyed by a generated
 * sessionKey.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.CommonUtils;

/**
 * A single entry in the list of active sessions
 */
final class SessionEntry 
{
	String userName;
	String clientIp;
	long lastAccess = System.currentTimeMillis();
	String sessionKey = CommonUtils.randomString( 22) + ( System.currentTimeMillis() - CommonUtils.getReferenceTime());
}
