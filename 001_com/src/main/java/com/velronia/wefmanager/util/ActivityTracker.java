/*
 * Keeps an in-memory list of recent request activity, one ActivityHolder per session ID, filled
 * through the AuditListener callback recordActivity. Each recorded event first drops entries older
 * than ten minutes. It then replaces or appends the entry for the request's session, sorts the
 * list by ActivityHolder's natural order and trims it to 11 entries. The single instance comes
 * from getInstance, and getActivities returns the live list field itself.
 */
package com.velronia.wefmanager.util;

import com.velronia.ajaxfe.audit.AuditListener;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.bean.ActivityHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public final class ActivityTracker implements AuditListener {
	private List activities;
	private static ActivityTracker instance = null;

	/**
	 * Walks from the end so that each remove leaves the indices still to be visited unchanged; the
	 * cutoff is the current time minus 600000 ms.
	 */
	public final void removeStaleActivities() {
		// Stale time 10 minutes
		long sd = System.currentTimeMillis() - (10 * 60 * 1000);
		for (int r=activities.size()-1; r>=0; r--) {
			ActivityHolder holder = (ActivityHolder) activities.get(r);
			if (holder.getLastActivityAt() < sd) {
				activities.remove(r);
			}
		}
	}

	private ActivityTracker() {
		activities = new ArrayList(11);
	}

	public static ActivityTracker getInstance() {
		if (instance == null)
			instance = new ActivityTracker();
		return instance;
	}

	public final List getActivities() {
		return activities;
	}

	@Override
	public final synchronized void recordActivity(HttpServletRequest httpservletrequest, String sIpAddress, String sUserId, String sEvent, String sData) {
		ActivityHolder activity = new ActivityHolder();
		activity.setData(sData);
		activity.setEvent(sEvent);
		activity.setIpAddress(sIpAddress);
		activity.setLastActivityAt(System.currentTimeMillis());
		activity.setSessionId(httpservletrequest.getSession().getId());
		activity.setUserId(sUserId);

		// Remove stale records before updating the list
		removeStaleActivities();
		
		boolean bAdd = true;
		// Matching is by session ID only, so a later event from the same session overwrites its
		// earlier record instead of adding a second one.
		for (int i = 0; i < activities.size(); i++) {
			ActivityHolder holder = (ActivityHolder) activities.get(i);
			if (holder.getSessionId().equals(activity.getSessionId())) {
				activities.set(i, activity);
				bAdd = false;
				break;
			}
		}
		if (bAdd) {
			activities.add(activity);
		}
		// Sorting before the trim decides which records survive: the trim deletes from index 11
		// upward, so the 11 records first in ActivityHolder's natural order are kept.
		Collections.sort(activities);
		// Only keep 11 activity records
		for (int i = activities.size() - 1; i > 10; i--) {
			LoggingFW.log(10000, this, "Removing record number: " + i);
			activities.remove(i);
		}
	}
}
