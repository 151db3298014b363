/*
 * Runnable that waits a fixed delay, then clears the build expiry cache and resolves the expiry
 * again; an interrupt during the wait ends the task without any refresh.
 */
package com.velronia.wefmanager.handler;

import com.velronia.wefmanager.util.BuildExpiryChecker;

final class SupportExpReminderTask implements Runnable {
    SupportExpReminderTask(SupportExpReminder supportexpreminder) {
        super();
    }

    @Override
    public final void run() {
        try {
            // Wait 20 minutes before refreshing the expiry information
            Thread.sleep(0x124f80L);
            // The cache is cleared first so that the following resolveExpiry call works from fresh
            // data rather than a cached result.
            BuildExpiryChecker.getInstance().invalidateCache();
            BuildExpiryChecker.getInstance().resolveExpiry(true);
            return;
        }
        catch (InterruptedException interruptedexception) {
        }
    }
}
