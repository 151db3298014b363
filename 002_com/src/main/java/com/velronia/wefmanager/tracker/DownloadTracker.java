/*
 * Every report funnels into the list form of recordFileActivity: the single-file form wraps its
 * file, and trackDownload, recordTransfer, track and trackDownloads are aliases. The handler list
 * is guarded by the tracker's lock, while handlers run outside it on a copy.
 */
package com.velronia.wefmanager.tracker;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Singleton to which the download, upload and file code reports file events. Each event is
 * handed on to every registered TriggerHandler, in the order they were added.
 */
public class DownloadTracker {
	private static DownloadTracker instance = null;

	private List handlers = new ArrayList();

	private DownloadTracker() {
	}

	public static synchronized DownloadTracker getInstance() {
		if (instance == null) {
			instance = new DownloadTracker();
		}
		return instance;
	}

	public final synchronized void addTriggerHandler(TriggerHandler handler) {
		// Duplicates, judged by equals, are ignored, so adding the same handler twice still calls
		// it once per event.
		if (!handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	/**
	 * Reports an event on a list of files.
	 * @param activity 1 download, 2 upload, 3 zip, 4 unzip
	 * @param count number of transfers the event stands for
	 * @param source the object that reports the event
	 * @param comment the user's comment, may be null
	 */
	public final void recordFileActivity(HttpServletRequest request, List files, int activity, String user, int count, Object source, String comment) {
		if (user == null) {
			// Handlers never see a null user; the marker string takes its place.
			user = "--UnknownUser--";
		}
		// source is used only for this log line; a null source prints as null.
		LoggingFW.log(10000, this, "Activity " + activity + " by " + user + " reported by " + (source == null ? null : source.getClass().getName()) + " on " + files);
		Object[] all;
		synchronized (this) {
			// The copy is taken under the lock so the handlers run without it; a handler added
			// meanwhile gets only later events.
			all = handlers.toArray();
		}
		for (int i = 0; i < all.length; i++) {
			// Only RuntimeException is caught: a failing handler is logged and the rest still run,
			// but an Error still ends the loop.
			try {
				((TriggerHandler) all[i]).handleTrigger(request, files, activity, user, comment);
			} catch (RuntimeException e) {
				LoggingFW.log(40000, this, "A file event handler failed: " + e.getMessage(), e);
			}
		}
	}

	public final void recordFileActivity(HttpServletRequest request, File file, int activity, String user, int count, Object source, String comment) {
		// A one-element list, so single-file and list reports reach handlers in the same shape.
		List files = new ArrayList(1);
		files.add(file);
		recordFileActivity(request, files, activity, user, count, source, comment);
	}

	public final void trackDownload(HttpServletRequest request, File file, int activity, String user, int count, Object source, String comment) {
		recordFileActivity(request, file, activity, user, count, source, comment);
	}

	public final void trackDownloads(HttpServletRequest request, List files, int activity, String user, int count, Object source, String comment) {
		recordFileActivity(request, files, activity, user, count, source, comment);
	}

	public final void recordTransfer(HttpServletRequest request, File file, int activity, String user, int count, Object source, String comment) {
		recordFileActivity(request, file, activity, user, count, source, comment);
	}

	public final void track(HttpServletRequest request, File file, int activity, String user, int count, Object source, String comment) {
		recordFileActivity(request, file, activity, user, count, source, comment);
	}
}
