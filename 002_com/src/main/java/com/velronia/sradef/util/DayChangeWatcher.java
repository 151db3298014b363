/*
 * Runs forever on its own thread, reading the day marker before and after each ten-minute sleep
 * and, when the two differ, calling execute on every task in the scheduler's shared list in
 * registration order. A failing task is logged and does not stop the others; an interrupt during
 * the sleep ends the loop.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;

/**
 * Checks every ten minutes whether the day has changed and, if so, runs 
 * the tasks registered with the scheduler.
 *  
 */
final class DayChangeWatcher implements Runnable {

	private EndOfDayScheduler scheduler;
	
	DayChangeWatcher(EndOfDayScheduler scheduler) {
		this.scheduler = scheduler;
	}
	
	@Override
	public final void run() {
		while (true) {
			final String beforeDay = CommonUtils.getCurrentDayMarker();
			
			try {
				Thread.sleep(10 * 60 * 1000);
				String afterDay = CommonUtils.getCurrentDayMarker();
				if (!beforeDay.equals(afterDay)) {
					LoggingFW.log(20000, scheduler, "Running end-of-day tasks. Total tasks: " + scheduler.tasks.size());
					// The size is read again on each pass, so a task added while the run is in
					// progress is executed in the same run.
					for (int i=0; i < scheduler.tasks.size(); i++) {
						try {
							EndOfDayTask task = (EndOfDayTask) scheduler.tasks.get(i);
							task.execute();
						} catch (Throwable t) {
							LoggingFW.log(40000, scheduler, "Error while running end-of-day task. " + t.getMessage(), t);
						}
					}
				}
			} catch (InterruptedException e) {
				break;
			}
		}
	}

}
