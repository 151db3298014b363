/*
 * Runs the scheduler's timing loop on its own thread: it writes the scheduler's start, last-run
 * and next-run times and calls runTasks(false) after each sleep.
 */
package com.velronia.commons.util.scheduling;

/**
 * The background thread of the TaskScheduler: runs the tasks once per interval.
 */
final class SchedulerLoop implements Runnable {

    private final TaskScheduler scheduler;

    SchedulerLoop(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void run() {
        scheduler.startMillis = System.currentTimeMillis();
        scheduler.lastRunMillis = scheduler.startMillis;
        while (true) {
            // The next run is measured from the start of the last round, so time spent in runTasks
            // shortens the following sleep.
            scheduler.nextRunMillis = scheduler.lastRunMillis + TaskScheduler.interval;
            try {
                // At least 1 ms: a round that overran the interval would give a negative delay,
                // which Thread.sleep rejects.
                Thread.sleep(Math.max(1, scheduler.nextRunMillis - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good.
                return;
            }
            scheduler.lastRunMillis = System.currentTimeMillis();
            scheduler.runTasks(false);
        }
    }
}
