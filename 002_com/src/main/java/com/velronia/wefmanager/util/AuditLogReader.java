/*
 * Splits one space-separated audit line into date, time, address, session, user, event and message
 * fields; a null or blank line, or one with fewer than eight tokens, leaves every field as an
 * empty string.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.TokenList;

/**
 * Parse each line of the audit file into values 
 */
public class AuditLogReader 
{
	private String date = "";
	private String time = "";
	private String ipAddress = "";
	private String sessionId = "";
	private String userId = "";
	private String event = "";
	private String message = "";
	
	public AuditLogReader( final String aLine)
	{
		if( aLine == null || aLine.trim().length() == 0) {
			return;
		}
		final TokenList tl = new TokenList( aLine, " ");
		// Fields come from fixed token positions. Index 2 is never read, and message comes from
		// joinFrom(6), which starts at the same index as event.
		if( tl.size() >= 8) {
			date = tl.getToken( 0);
			time = tl.getToken( 1);
			ipAddress = tl.getToken( 3);
			sessionId = tl.getToken( 4);
			userId = tl.getToken( 5);
			event = tl.getToken( 6);
			message = tl.joinFrom( 6);
		}
	}
	
	public String getDate() {
		return date;
	}
	
	public String getTime() {
		return time;
	}
	
	public String getIpAddress() {
		return ipAddress;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getEvent() {
		return event;
	}
	
	public String getMessage() {
		return message;
	}		
}
