/*
 * Writes past and future times in milliseconds into the fuse setting and checks
 * getDaysSinceInstall. A fuse thirty-one days back gives a negative result. A fuse a hundred days
 * ahead still gives at most thirty.
 */
package com.velronia.wefmanager.util;

import static org.junit.Assert.assertTrue;

import com.velronia.sradef.TestServer;
import com.velronia.sradef.config.AppConfig;

import org.junit.Test;

public class LicenseManagerTest {

	private static void setFuse(long time) {
		// A false result from setConfigValue is treated as a missing key, so the key is added
		// instead.
		if (!AppConfig.getInstance().setConfigValue("fuse", String.valueOf(time))) {
			AppConfig.getInstance().addConfigValue("fuse", String.valueOf(time), (short) 2);
		}
	}

	@Test
	public void theTrialEndsThirtyDaysAfterTheFuseAndNoLaterFuseExtendsIt() {
		TestServer.url();
		String fuse = AppConfig.getInstance().getStringValue("fuse", "-1");
		long day = 24L * 60 * 60 * 1000;
		try {
			setFuse(System.currentTimeMillis() - 31 * day);
			assertTrue(LicenseManager.getDaysSinceInstall() < 0);
			setFuse(System.currentTimeMillis() + 100 * day);
			assertTrue(LicenseManager.getDaysSinceInstall() <= 30);
		} finally {
			// The old fuse is written back even if an assert fails. If there was no fuse, the
			// default -1 is written as a real value.
			setFuse(Long.parseLong(fuse));
		}
	}
}
