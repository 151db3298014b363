/*
 * Record of one user's last activity (session, IP address, event, data) that sorts with the most
 * recent activity first and renders its age as relative text.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.CommonUtils;

public class ActivityHolder implements Comparable {
	private String data;
	private String event;
	private String ipAddress;
	private long lastActivityAt;
	private String sessionId;
	private String userId;
	
	/**
	 * Orders by lastActivityAt descending: an entry at 2000 compared with one at 1000 returns -1,
	 * so sorted lists put newer activity first; equal times give 0.
	 */
	public int compareTo(ActivityHolder ah){
		if( this.lastActivityAt > ah.lastActivityAt)
			return -1;
		else if (this.lastActivityAt < ah.lastActivityAt)
			return 1;
		else 
			return 0;
	}
	
	public String getData() {
		return data;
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
	 * Elapsed milliseconds from lastActivityAt to now, formatted by CommonUtils and suffixed with
	 * ago.
	 */
	public String getLastActivityString() {
		return CommonUtils.formatElapsedTime(System.currentTimeMillis() - lastActivityAt) + " ago";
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
		// Bridges the raw Comparable interface; anything other than an ActivityHolder throws
		// ClassCastException here.
		return compareTo((ActivityHolder) o);
	}
}
