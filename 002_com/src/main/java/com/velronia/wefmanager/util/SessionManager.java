/*
 * Keeps an in-memory table of web sessions keyed by session key. addSession creates an entry and
 * returns its key. authenticate accepts a request whose "u" parameter is either such a key or a
 * user name sent with a "p" password. Expired entries are dropped only when they are looked up.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.servlet.handler.RequestHandler;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Maintains a list of active sessions to enable web interface
 * sessions.
 */
public final class SessionManager
{
	/**
	 * Maps sessionKey to SessionEntry; entries are removed only when a lookup finds them expired.
	 */
	private Hashtable sessions = new Hashtable();
	private static SessionManager instance = null;
	
	public static SessionManager getInstance() {
		if( instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}
	
	private SessionManager() {
	}
	
	/**
	 * Adds a session to the session pool
	 * 
	 * @param aUser User email
	 * @param aClientIp Client IP
	 */
	public final String addSession( final String aUser, final String aClientIp) {
		final SessionEntry se = new SessionEntry();
		se.userName = aUser;
		se.clientIp = aClientIp;
		sessions.put( se.sessionKey, se);
		return se.sessionKey;
	}
	
	/**
	 * Determines if the request is associated with a session. If so, adds a
	 * session to the servlet session otherwise uses the user name and password
	 * parameters to authenticate.
	 * 
	 * @param aRequest Servlet request
	 * @param aHandler Handler that will be used to holds the user name and user level
	 */
	public final boolean authenticate( final HttpServletRequest aRequest, final RequestHandler aHandler) {
		
		final String userFromHandler = aHandler.getUserName();
		// A handler that already carries a user with a positive level skips all checks and only
		// records the name in the servlet session.
		if( userFromHandler != null && aHandler.getUserLevel() > 0) {
			aRequest.getSession().setAttribute( "loggedInUserName", userFromHandler);
			return true;
		}
		
		final String syaAuth 	= aRequest.getParameter( "u");
		final String password 	= aRequest.getParameter( "p");
		final String clientIp 	= aRequest.getRemoteAddr();
		// The "u" value is tried first as a session key; only if no live session matches is it
		// treated as a user name and checked with "p".
		final String user = findUserFromSession( syaAuth, clientIp);
		
		int userLevel;
		String userToUse = syaAuth;
		if( user == null) {
			if( syaAuth == null || password == null) {
				return false;
			}
			userLevel = SecurityManager.getInstance().checkUser( syaAuth, password, aRequest);
		}
		else {
			userToUse = user;
			userLevel = SecurityManager.getInstance().getUserLevel( user);
			// Only the session path fills in the handler; on the password path checkUser decides
			// the level and the handler is left unchanged.
			aHandler.setUserName( userToUse);
			aHandler.setUserLevel( userLevel);
		}
		
		final boolean isAuthenticated = userLevel > 0;
		if( isAuthenticated) {
			aRequest.getSession().setAttribute( "loggedInUserName", userToUse);
			return true;
		}
		return false;
	}
	
	/**
	 * Checks if a session already exists
	 * 
	 * @param aSession Name of the session to look for
	 * @param aClientIp Client IP. 
	 * @return The user from the session, or null if a session was not found.
	 */
	private final String findUserFromSession( final String aSession, final String aClientIp) {
		
		if( aSession == null) return null;
		// 3600000 / 2 = 1,800,000 ms. An entry untouched for longer is removed and the lookup
		// fails, which sends the caller to the password path.
		final long sessionTimeout = 3600000 / 2;		// 30 minutes
		final SessionEntry se = (SessionEntry) sessions.get( aSession);
		if( se != null) {
			if( se.lastAccess + sessionTimeout < System.currentTimeMillis()) {
				sessions.remove( aSession);
				return null;
			}
			if( ! se.clientIp.equals( aClientIp)) {
				// A different client address is only logged; the session is still accepted.
				LoggingFW.log( 20000, this, "The IP address of the client session does not match. ClientIP: " + aClientIp);
			}
			// Each successful lookup renews the entry, so the timeout counts from the last use
			// rather than from creation.
			se.lastAccess = System.currentTimeMillis();
			return se.userName;
		}
		return null;
	}	
}
