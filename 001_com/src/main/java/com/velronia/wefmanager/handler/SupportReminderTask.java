/*
 * Waits 20 minutes (20*60*1000 ms) on its own thread, then clears the last-checked mark and forces
 * a fresh expiry check through StatusCache. An interrupt skips both steps.
 */
package com.velronia.wefmanager.handler;

import com.velronia.wefmanager.util.StatusCache;

/**
 * This class lets the server update its backend status after the expiry notice has been shown
 * to the user.
 */
final class SupportReminderTask implements Runnable{
	@Override
	public final void run() {
		try {
			Thread.sleep(20 * 60 * 1000L);
			StatusCache.getInstance().resetLastChecked();
			StatusCache.getInstance().refreshExpiryTime(true);
		} catch (InterruptedException e) {
			// It is OK, do not check the status
		}
	}
}
