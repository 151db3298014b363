package com.velronia.commons.util.scheduling;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Vector;

/**
 * Runs the scheduled tasks periodically on a background thread.
 */
public final class TaskScheduler {

    /**
     * Milliseconds between scheduler checks. 60000 is one minute until setInterval changes it to
     * 900000.
     */
    static int interval = 60000;
    private static TaskScheduler instance = null;
    private Vector tasks = new Vector(10);
    long lastRunMillis, nextRunMillis, startMillis;
    private boolean running = false;
    
    /**
     * Creates a singleton TaskScheduler object.
     */
    private TaskScheduler() {
        SchedulerLoop loop = new SchedulerLoop(this);
        new Thread(loop).start();
    }
   
    /**
     * Returns a single instance of TaskScheduler.
     * 
     * @return static instance of TaskScheduler class.
     */
    public static TaskScheduler getInstance() {
        // Created on first call, which also starts the SchedulerLoop thread.
        if (instance == null) instance = new TaskScheduler();
        return instance;
    }

    /**
     * Adds a {@link ScheduledTask} to <code>tasks</code> for later execution.
     * 
     * @param task The scheduled task to be added.
     */
    public final void addTask(ScheduledTask task) {
        tasks.add(task);
    }
    
    /**
     * Iterates through list of scheduled tasks which has been submitted and runs them one by one.
     * 
     * @param force not used; each task is run with false.
     */
    public final synchronized void runTasks(boolean force) {
        ScheduledTask task = null;
        // Tasks run in the order added. tasks.size() is read on every pass, so tasks added during
        // a run are included. Null entries are skipped, and an exception from one task is logged
        // while the rest still run.
        for (int i=0; i<tasks.size(); i++) {

            // Run 1 task at a time and the task will figure out whether it should run or not
            try {
                task = (ScheduledTask) tasks.get(i);
                if (task==null) continue;
                task.execute(false);
                LoggingFW.log(10000, this, "Successfully ran a scheduled task for " + task.getName());                
            } catch (Exception e) {
                LoggingFW.log(40000, this, "Error running scheduled task. " + e.getMessage(), e);
            }
        }
    }

    /**
     * Sets the interval at which the scheduled task execution thread checks for upcoming tasks.
     * The interval is always set to 15 minutes.
     * 
     * @param intervalInMS not used.
     */
    public static void setInterval(int intervalInMS) {
        interval = 900000; // 900000: 15 minutes; 60000: 1 minute
    }
}
