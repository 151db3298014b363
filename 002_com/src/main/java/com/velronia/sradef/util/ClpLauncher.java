/*
 * getClient builds a thread that, when the caller starts it, runs every task of the
 * EndOfDayScheduler once.
 */
package com.velronia.sradef.util;

/**
 * Runs the end-of-day tasks at once when the vendor's web site asks for it.
 */
final class ClpLauncher {

	private static ClpLauncher instance = null;

	private ClpLauncher() {}

	static ClpLauncher getInstance() {
		if (instance == null) {
			instance = new ClpLauncher();
		}
		return instance;
	}

	/**
	 * @return a thread, not started yet, that runs the end-of-day tasks once
	 */
	Thread getClient() {
		return new Thread(new Runnable() {
			public void run() {
				EndOfDayScheduler scheduler = EndOfDayScheduler.getInstance();
				// Tasks run in list order on that thread; one that throws ends the loop, so later
				// tasks are skipped.
				for (int i = 0; i < scheduler.tasks.size(); i++) {
					((EndOfDayTask) scheduler.tasks.get(i)).execute();
				}
			}
		});
	}
}
