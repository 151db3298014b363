package com.velronia.wefmanager.tracker;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Receives the file events that DownloadTracker reports.
 */
public interface TriggerHandler {

	/**
	 * @param request the request that caused the event
	 * @param files the files concerned (java.io.File)
	 * @param activity 1 download, 2 upload, 3 zip, 4 unzip
	 * @param userID login of the user, "--UnknownUser--" when not known
	 * @param parameter the comment that came with the event, may be null
	 */
	public void handleTrigger(HttpServletRequest request, List files, int activity, String userID, String parameter);
}
