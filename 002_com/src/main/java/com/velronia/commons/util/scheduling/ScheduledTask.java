/*
 * Periodic work called by the scheduler each interval; getName identifies the task.
 */
package com.velronia.commons.util.scheduling;

/**
 * A task that the TaskScheduler runs at each interval. The task decides itself whether it is due.
 */
public interface ScheduledTask {

    void execute(boolean force);

    String getName();
}
