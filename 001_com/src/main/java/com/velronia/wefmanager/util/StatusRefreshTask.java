/*
 * Runs one non-forced expiry refresh on its StatusCache when started on a thread.
 */
package com.velronia.wefmanager.util;

final class StatusRefreshTask implements Runnable {
	private StatusCache owner;

	StatusRefreshTask(StatusCache statuscache) {
		owner = statuscache;
	}
	@Override
	public final void run() {
		owner.refreshExpiryTime(false);
	}
}
