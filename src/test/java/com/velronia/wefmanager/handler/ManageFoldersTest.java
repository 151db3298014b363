/*
 * Checks that the mngFolders picker lists the subfolders of the server path given in selectedPath,
 * using a "picker" folder created in the working directory.
 */
package com.velronia.wefmanager.handler;

import static org.junit.Assert.assertTrue;

import com.velronia.sradef.TestServer;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ManageFoldersTest {

	@Test
	public void adminPicksTheFolderToShareOnTheServer() {
		TestServer.url();
		File dir = new File("picker");
		new File(dir, "inner").mkdirs();
		String page = TestServer.admin().get("/app?operation=mngFolders&selectedPath=" + URLEncoder.encode(dir.getAbsolutePath(), StandardCharsets.UTF_8));
		assertTrue(page, page.contains(">inner</a>"));
	}
}
