/*
 * Waits one minute, then calls getUnreadNews only to trigger a fetch. The returned list is
 * discarded, and an interruption just ends the wait early.
 */
package com.velronia.wefmanager;

import com.velronia.sradef.util.NewsManager;

final class DelayedNewsTask implements Runnable {

	DelayedNewsTask (Ignition i) {
	}

	public final void run () {
		/*
		 *  Wait one minute before fetching news
		 */
		try {
			Thread.sleep (60000);
		} catch (InterruptedException ie) {
		}
		
		NewsManager.getInstance().getUnreadNews();
	}
}
