/*
 * Runs one manual update. A non-empty UpdateState value means an update is under way, and the
 * request only reports it. Otherwise VersionManager checks for a new build, the expiry check may
 * stop it, and the download and its second step run in this request.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.sradef.util.UpdateState;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.util.BuildExpiryChecker;

/**
 * Downloads and applies the new version now, when there is one, as the daily auto update would
 * (no update once support has expired). Replies with a status text; UpdateState holds the update
 * under way until it is cleared.
 */
public class DownloadNewVersion extends BaseHandler {

	@Override
	public boolean handle() {
		if (UpdateState.getInstance().getValue().length() > 0) {
			displayText("busy: " + UpdateState.getInstance().getValue());
			return true;
		}
		try {
			VersionManager v = VersionManager.getInstance();
			if (!v.checkForNewVersion()) {
				displayText("no new version");
			} else if (BuildExpiryChecker.getInstance().isExpired(false)) {
				displayText("support expired");
			} else {
				// Set before the download, so a second request made meanwhile replies busy. This
				// handler never clears it.
				UpdateState.getInstance().setValue("build " + v.getNewBuildNumber());
				if (v.downloadNewVersion()) {
					v.downloadStep2Xml();
				}
				displayText("ok");
			}
		} catch (VelroniaException e) {
			displayText("error: " + e.getMessage());
		}
		return true;
	}
}
