/*
 * Waits sixty seconds, then refreshes the shared NewsStore once; an interrupted sleep just ends
 * the wait early.
 */
package com.velronia.wefmanager;

import com.velronia.sradef.util.NewsStore;

final class DelayedNewsRefresher implements Runnable {
    DelayedNewsRefresher(Ignition ignition) {}

    public final void run() {
        try {
            Thread.sleep(60000);
        } catch(InterruptedException e) {}
        NewsStore.getInstance().refresh();
    }
}
