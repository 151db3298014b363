/*
 * Keeps one process-wide list of recent activity, with at most one entry per HTTP session, filled
 * by the audit callback recordActivity. Each record call first drops entries older than ten
 * minutes, then replaces or appends the session's entry, sorts the list and trims it to eleven.
 * getActivities returns that same list object, not a copy.
 */
package com.velronia.wefmanager.util;

import com.velronia.ajaxfe.audit.AuditListener;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.bean.ActivityHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A singleton class for maintaining the latest activity of recent sessions.
 */
public final class ActivityLog implements AuditListener {
	private static ActivityLog instance = null;
	/**
	 * Holds ActivityHolder entries in their natural sort order after each recordActivity; at most
	 * eleven remain.
	 */
	private List activities = new ArrayList(11);


	public final void removeStaleEntries() {
		
		// Ten minutes is 600,000 ms; an entry last active before now minus that is stale.
		long lessThanValue = System.currentTimeMillis() - ( 10*60*1000); 
		// Walks backwards so that removing index i does not shift entries that are still to be
		// checked.
		for (int i = activities.size() - 1; i >= 0; i--) { 
			if (((ActivityHolder)activities.get(i)).getLastActivityAt() < lessThanValue) {
				activities.remove(i); 
			}
		}
	}

	public static ActivityLog getInstance() {
		if (instance == null) {
			instance = new ActivityLog(); 
		}
		return instance;
	}

	private ActivityLog() {
		;
	}

	public final List getActivities() {
		return activities;
	}

	@Override
	public synchronized final void recordActivity(HttpServletRequest request, String ipAddress, String userId, String event, String data) {

		ActivityHolder item;
		item = new ActivityHolder(); 
		item.setData(data); 
		item.setEvent(event); 
		item.setIpAddress(ipAddress); 
		item.setLastActivityAt(System.currentTimeMillis());
		// getSession() creates a session when the request has none, so every entry has a session
		// id to match on.
		item.setSessionId(request.getSession().getId());	// Associated with session
		item.setUserId(userId); 

		// Replace an existing entry of the same session
		boolean add = true;
		// Stale entries are pruned before the session lookup, so an expired entry for this session
		// is removed and the new one is appended.
		removeStaleEntries(); 
		for (int i = 0; i < activities.size(); i++) {
			if (((ActivityHolder)activities.get(i)).getSessionId().equals(item.getSessionId())) {
				activities.set(i, item); 
				add = false; 
				break; 
			}
		}
		if (add) {
			activities.add(item); 
		}
		Collections.sort(activities); 

		// Keep only the first eleven entries
		for (int i = activities.size() - 1; i > 10; i--) {
			// With 13 entries, indices 12 and 11 are removed and indices 0 to 10 remain.
			LoggingFW.log(10000, this, "Removing record number: " + i);
			activities.remove(i); 
		}

	}
}
