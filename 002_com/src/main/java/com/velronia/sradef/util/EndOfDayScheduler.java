/*
 * Lazily creates one scheduler whose constructor starts the DayChangeWatcher thread, so the first
 * getInstance call also starts the ten-minute polling; addTask appends to the package-visible list
 * that the watcher reads.
 */
package com.velronia.sradef.util;

import java.util.ArrayList;
import java.util.List;

/**
 * This class allows other modules to register classes that should be 
 * invoked at the end of the day.
 *  
 */
public final class EndOfDayScheduler {

	private static EndOfDayScheduler instance = null;
	
	List tasks = new ArrayList();
	
	private EndOfDayScheduler() {
		DayChangeWatcher dcw = new DayChangeWatcher(this);
		new Thread(dcw).start();
	}
	
	public static EndOfDayScheduler getInstance() {
		if (instance == null) {
			instance = new EndOfDayScheduler();
		}
		return instance;
	}
	
	public final void addTask(EndOfDayTask task) {
		tasks.add(task);
	}
}
