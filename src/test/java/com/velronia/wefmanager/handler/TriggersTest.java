/*
 * Checks that a trigger can be saved, shown and removed through operation triggers and is kept in
 * config/Triggers.dat, yet an upload matching it does not run its program. The program is a shell
 * script that writes its first argument to a marker file, so the marker's absence shows the script
 * never ran.
 */
package com.velronia.wefmanager.handler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronia.sradef.TestServer;
import com.velronia.wefmanager.FileFixture;

import java.io.File;

import org.junit.Test;

/**
 * Triggers (operation triggers): a program run on file events, kept in config/Triggers.dat.
 */
public class TriggersTest {

	@Test
	public void triggerIsSavedListedAndRemovedButRunsOnlyInTheEnterpriseEdition() {
		FileFixture.create("truser");
		File marker = new File("trigger-ran").getAbsoluteFile();
		File script = new File("trigger.sh").getAbsoluteFile();
		FileFixture.write(script, "#!/bin/sh\necho \"$1\" > " + marker + "\n");
		script.setExecutable(true);
		TestServer.Client admin = TestServer.admin();

		// Index -1 on save adds a new trigger; a blank friendly name is refused before anything is
		// stored.
		String page = admin.post("/app?operation=triggers", "st", "saveT", "i", "-1", "friendlyName", "", "executablePath", script.getPath(),
				"path", "$ANY_PATH$", "fileName", "$ANY_FILE_NAME$", "userId", "$ANY_USER$");
		assertTrue(page, page.contains("Friendly name cannot be left blank"));
		page = admin.post("/app?operation=triggers", "st", "saveT", "i", "-1", "friendlyName", "Mark", "executablePath", script.getPath(),
				"executableParameters", "$FILE_NAME", "path", "$ANY_PATH$", "fileName", "*.txt", "userId", "$ANY_USER$",
				"chkUpload", "1", "expirationDate", "-1");
		assertTrue(page, page.contains("Mark") && page.contains("Upload"));
		// Triggers.dat separates fields with |^|; the saved line holds the name followed by 1 and
		// the $FILE_NAME parameter.
		assertTrue(FileFixture.read(new File("config/Triggers.dat")).contains("|^|Mark|^|1|^|$FILE_NAME|^|"));

		TestServer.Client user = TestServer.login("truser", FileFixture.PASSWORD);
		user.post("/app", "operation", "ws", "s", "4", "mp", "truserrw$", "fp", "", "fs", "");
		user.upload("/app?operation=up", "dnload", "t.txt", "x".getBytes());
		assertTrue(new File("files-truser/rw/t.txt").exists());
		assertFalse("the licence check keeps triggers closed", marker.exists());

		// Removal is by index; 0 is the position the assertions expect Mark, the trigger saved
		// above, to hold.
		page = admin.get("/app?operation=triggers&st=remT&i=0");
		assertFalse(page, page.contains("Mark"));
		assertFalse(FileFixture.read(new File("config/Triggers.dat")).contains("Mark"));
	}
}
