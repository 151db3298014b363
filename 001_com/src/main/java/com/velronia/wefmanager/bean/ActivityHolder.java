/*
 * Holds one recorded user activity (user, session, address, event, data and time) as a plain bean,
 * and orders holders newest first. The raw Comparable bridge at the end casts its argument and
 * delegates to the typed compareTo, so sorting a collection of holders lists the most recent
 * activity at the top.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.CommonUtils;

public class ActivityHolder implements Comparable	
{
	private String userId;
	private String sessionId;
	private String ipAddress;
	private long lastActivityAt;
	private String event;
	private String data;
	
	/**
	 * Compares only lastActivityAt, with the sign reversed. A holder at 2000 ms against one at
	 * 1000 ms returns -1, so it sorts first. Equal times return 0 even when every other field
	 * differs.
	 */
	public int compareTo(ActivityHolder sh) {
		// Note: this class has a natural ordering that is inconsistent with equals.
		if( this.lastActivityAt > sh.lastActivityAt)
			return -1;
		if( this.lastActivityAt < sh.lastActivityAt)
			return 1;
		return 0;
	}
	public String getData() {
		return this.data;
	}
	public String getEvent() {
		return event;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public long getLastActivityAt() {
		return lastActivityAt;
	}

	/**
	 * Returns the time elapsed since the last activity, followed by " ago".
	 */
	public String getLastActivityString() {
		// A holder whose time was never set keeps 0, so the difference is the whole current epoch
		// time.
		long diff = System.currentTimeMillis() - this.lastActivityAt; // in millis
		return CommonUtils.formatDuration( diff) + " ago";
	}
	
	
	public String getSessionId() {
		return sessionId;
	}
	public String getUserId() {
		return userId;
	}
	public void setData(String data) {
		this.data = data;
	}
	public void setEvent(String event) {
		this.event = event;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public void setLastActivityAt(long lastActivityAt) {
		this.lastActivityAt = lastActivityAt;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}	
	public void setUserId(String userId) {
		this.userId = userId;
	}	

	@Override
	public int compareTo(Object o) {
		// Throws ClassCastException for any argument that is not an ActivityHolder, because the
		// cast is unchecked.
		return compareTo((ActivityHolder) o);
	}
}
