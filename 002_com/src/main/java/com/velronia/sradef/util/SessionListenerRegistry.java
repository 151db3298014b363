/*
 * Holds one lazily created, process-wide list of HttpSessionListener objects; addListener appends
 * in call order and accepts duplicates, and getListeners returns the live list itself, so changes
 * made through it are seen by every caller.
 */
package com.velronia.sradef.util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSessionListener;

public final class SessionListenerRegistry {
	
	private static SessionListenerRegistry instance = null;
	
	private List listeners = new ArrayList();
	
	private SessionListenerRegistry() {}
	
	public final void addListener(javax.servlet.http.HttpSessionListener listener) {
		listeners.add(listener);
	}
	
	public static SessionListenerRegistry getInstance() {
		if (instance == null) {
			instance = new SessionListenerRegistry();
		}
		return instance;
	}

	/**
	 * @return Returns the listeners.
	 */
	public final List getListeners() {
		return listeners;
	}
}
