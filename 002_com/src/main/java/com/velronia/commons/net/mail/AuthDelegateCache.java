/*
 * Answers delegate-server checks for mail users and passwords, remembering only positive answers.
 * verifySmtpUser keeps a set of lower-cased user names the server accepted, and verifyPassword
 * keeps SHA-256 hashes of accepted passwords keyed by lower-cased user. Each cache has its own
 * timestamp and is emptied once that timestamp is older than auth.delegate.stale.hour hours; the
 * default of 48 gives 172,800,000 ms. configure sets the host and ports both lookups send to and
 * empties both caches, so it must run before the first check.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.SmtpMailSender;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * This is a cache for authentication against a delegate email server. 
 * Cached users and passwords are dropped once they are older than the number 
 * of hours given in the system property auth.delegate.stale.hour.
 * 
 * Note: It is a singleton object. Configure then read. 
 */
public final class AuthDelegateCache {

	private static AuthDelegateCache instance = null;
	
	private String host;
	private int port;
	private int authPort;
	
	private long passwordCacheTime;
	private Hashtable passwordCache;

	private long userCacheTime;
	private Set validatedUsers;
	
	/**
	 * Constructor.
	 */
	private AuthDelegateCache() {
		passwordCacheTime = System.currentTimeMillis();
		userCacheTime = System.currentTimeMillis();
		passwordCache = new Hashtable();
		validatedUsers = new HashSet();
	}

	/**
	 * Returns true if the username exists
	 * @param user
	 * @return true if the username exists
	 * @throws VelroniaException
	 */
	public final boolean verifySmtpUser(String user, String password, boolean isTempFailOk) throws VelroniaException {
		
		if (user == null)
			return false;
		
		// The property is re-read on every call, so a changed value applies at the next check.
		long expiryHours = Long.parseLong(System.getProperty("auth.delegate.stale.hour", "48"));
		
		if (userCacheTime < System.currentTimeMillis() - (3600L*1000L*expiryHours)) {
			validatedUsers.clear();
			userCacheTime = System.currentTimeMillis();
		}
		
		// Only names the server accepted are cached; a rejected name reaches the server again on
		// every call.
		if (validatedUsers.contains(user.toLowerCase()))
			return true;
		
		// If we reached this far, then the user is not in the cache. 
		// So hit the actual delegate server.
		SmtpMailSender sms = new SmtpMailSender();
		ArrayList recipients = new ArrayList();
		recipients.add(user);
		
		int[] returnCodes = sms.verifyRecipients(host, port, recipients, password, isTempFailOk);
		// Only a first return code of 1 counts as verified.
		boolean isAuthenticated = returnCodes[0] == 1;
		if (isAuthenticated) {
			validatedUsers.add(user.toLowerCase());
		}
		return isAuthenticated;
		
	}
	
	/**
	 * Authenticates the user.
	 * 
	 * @param user
	 * @param password
	 * @return success or failure
	 */
	public final boolean verifyPassword(String user, String password) {
		
		long expiryHours = Long.parseLong(System.getProperty("auth.delegate.stale.hour", "48"));
		
		if (passwordCacheTime < System.currentTimeMillis() - (3600L*1000L*expiryHours)) {
			passwordCache.clear();
			passwordCacheTime = System.currentTimeMillis();
		}
	
		if (user==null || password==null)
			return false;

		// Lower-casing the key makes cache lookups case-insensitive for the user name but not for
		// the password.
		user = user.toLowerCase();
		byte[] storedPassword = (byte[])passwordCache.get(user);
		
		// Once a user is cached, a different password is rejected here without asking the server
		// until the cache is flushed or reconfigured.
		if (storedPassword != null)
			return MessageDigest.isEqual(storedPassword, hashPassword(password));

		// if we reached this far, then the password was not in the cache. 
		// Reach out to the delegate server to check for the password.
		StringBuffer sbStats = new StringBuffer();
		int retVal =  SmtpMailer.testConnection(host, port, user, password, authPort, sbStats);
	
		// A return of 1 caches the hash and succeeds, 2 fails without logging, and any other value
		// is logged with the collected stats as a failure to reach the delegate.
		if (retVal == 1) {
			passwordCache.put(user, hashPassword(password));
			return true;
		}
		
		if (retVal == 2) {
			return false;			
		}
		
		LoggingFW.log(30000, this, "Unable to contact Authentication Delegate. " + sbStats.toString());
		return false;
		
	}
	
	private static byte[] hashPassword(String password) {
		try {
			// The checked exceptions are wrapped in IllegalStateException so callers need not
			// declare them.
			return MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Singleton object.
	 */
	public static AuthDelegateCache getInstance() {
		
		if (instance == null)
			instance = new AuthDelegateCache();
		return instance;
		
	}

	/**
	 * Configures the object 
	 */
	public final void configure(String host, int port, int authPort) {
		
		this.host = host;
		this.port = port;
		this.authPort = authPort;
		
		passwordCache.clear();
		validatedUsers.clear();

		this.passwordCacheTime = System.currentTimeMillis();
		this.userCacheTime = System.currentTimeMillis();

	}
	
	
	
}
