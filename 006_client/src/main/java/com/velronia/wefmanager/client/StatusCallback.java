package com.velronia.wefmanager.client;

/**
 * Callback interface for status updates.
 * 
 *
 */
public interface StatusCallback {

	/** 
	 * Shows a status text.
	 */
	void showStatus( String label, boolean keepOpen);

	/**
	 * Sets the busy state.
	 */
	void setBusy( boolean b);
	
	/**
	 * Closes the callback.
	 *
	 */
	void close();
	
}
