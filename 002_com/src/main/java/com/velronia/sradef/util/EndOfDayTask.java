/*
 * One job, called through execute by the scheduler and by ClpLauncher's thread.
 */
package com.velronia.sradef.util;

/**
 * A task that EndOfDayScheduler runs once a day.
 */
public interface EndOfDayTask {
	void execute();
}
