/*
 * Creates the fixture user, fails one log-in, then logs in and lists and downloads a file as that
 * user. The admin's audit log page, filtered by the login, must show both the failed log-in and
 * the download, and a filter that matches nothing must show no log-in rows. The recent-activity
 * page must list the user's download.
 */
package com.velronia.wefmanager.handler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronia.sradef.TestServer;
import com.velronia.wefmanager.FileFixture;

import org.junit.Test;

/**
 * The audit log (operation auditLogs, logs/AuditTrail.log) and the recent activity (operation
 * showActivity).
 */
public class AuditLogsTest {

	@Test
	public void failedLoginAndDownloadShowInTheAuditLogAndTheActivity() {
		FileFixture.create("auuser");
		// The wrong password comes first so that a failed log-in is recorded before the successful
		// one.
		TestServer.login("auuser", "wrong-pw");
		TestServer.Client user = TestServer.login("auuser", FileFixture.PASSWORD);
		user.post("/app", "operation", "ws", "s", "4", "mp", "auuserrw$", "fp", "", "fs", "");
		// fn is "auuserrw$/a.txt" URL-encoded, the mount point followed by the file's path.
		user.get("/app?operation=dn&fn=auuserrw%24%2Fa.txt");

		TestServer.Client admin = TestServer.admin();
		String page = admin.get("/app?operation=auditLogs&filter=auuser");
		assertTrue(page, page.contains("<td>LOGIN</td><td>auuser - Failed to log in</td>"));
		assertTrue(page, page.contains("<td>auuser</td><td>DOWNLOAD</td>"));
		// A filter that matches no entry leaves out the LOGIN rows.
		page = admin.get("/app?operation=auditLogs&filter=no-such-text");
		assertFalse(page, page.contains("LOGIN"));

		page = admin.get("/app?operation=showActivity");
		assertTrue(page, page.contains("<td>auuser</td>") && page.contains("Downloading "));
	}
}
