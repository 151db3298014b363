/*
 * Drives the mobile pages of operation mdh as the fixture user: st selects the page or action, and
 * fn names the target as mountingPoint$/path. The first test walks through the folder list, file
 * options, download, zip, delete, unzip and upload, in an order where each step checks the one
 * before. The second test checks that the read-only folder offers no changes and that paths cannot
 * leave the user's folders.
 */
package com.velronia.wefmanager.handler.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.velronia.sradef.TestServer;
import com.velronia.wefmanager.FileFixture;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mobile pages (operation mdh): folders, file options, download, zip, unzip, delete, upload.
 */
public class MDHandlerTest {
	private static final String U = "mduser";
	private static File base;

	@BeforeClass
	public static void createUser() {
		base = FileFixture.create(U);
	}

	/**
	 * fn is the path Base64-encoded from UTF-8 and then URL-encoded, because Base64 output may
	 * hold +, / and =.
	 */
	private static String page(TestServer.Client c, String st, String path) {
		return c.get("/app?operation=mdh&st=" + st + "&fn="
				+ URLEncoder.encode(Base64.getEncoder().encodeToString(path.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
	}

	@Test
	public void browsesDownloadsZipsUnzipsDeletesAndUploads() {
		TestServer.Client c = TestServer.login(U, FileFixture.PASSWORD);
		String folders = c.get("/app?operation=mdh");
		assertTrue(folders, folders.contains(U + "rw") && folders.contains(U + "ro"));
		String folder = page(c, "dff", U + "rw$");
		assertTrue(folder, folder.contains("a.txt") && folder.contains("sub") && folder.contains("st=upf"));
		String options = page(c, "dff", U + "rw$/a.txt");
		assertTrue(options, options.contains("st=czf") && options.contains("st=delf"));
		assertEquals("hello", page(c, "dnl", U + "rw$/a.txt"));

		// Zipping a.txt, deleting it and unzipping a.txt.zip must bring back hello, which proves
		// the zip held the file.
		page(c, "czf", U + "rw$/a.txt");
		assertTrue(new File(base, "rw/a.txt.zip").isFile());
		page(c, "delf", U + "rw$/a.txt");
		assertFalse(new File(base, "rw/a.txt").exists());
		page(c, "ezf", U + "rw$/a.txt.zip");
		assertEquals("hello", FileFixture.read(new File(base, "rw/a.txt")));

		// The upload names its target folder in fn, encoded as in page(), and posts the file under
		// dnload.
		c.upload("/app?operation=mdh&st=updFile&fn=" + URLEncoder.encode(Base64.getEncoder().encodeToString((U + "rw$/sub").getBytes()),
				StandardCharsets.UTF_8), "dnload", "m.txt", "mobile".getBytes());
		assertEquals("mobile", FileFixture.read(new File(base, "rw/sub/m.txt")));

		assertEquals("1", c.get("/app?operation=mobileTest"));
		assertTrue(c.get("/app?operation=fetchFolders").contains("<runningSince>"));
	}

	@Test
	public void readOnlyFoldersOfferNoChangesAndPathsStayInside() {
		TestServer.Client c = TestServer.login(U, FileFixture.PASSWORD);
		String options = page(c, "dff", U + "ro$/r.txt");
		assertTrue(options, options.contains("st=dnl"));
		assertFalse(options, options.contains("st=delf") || options.contains("st=czf"));
		assertFalse(page(c, "dff", U + "ro$").contains("st=upf"));
		// Neither a .. step out of the read-write folder nor another user's mounting point may
		// return file content.
		assertNotEquals("readonly", page(c, "dnl", U + "rw$/../ro/r.txt"));
		assertNotEquals("hello", page(c, "dnl", "otherrw$/a.txt"));
		page(c, "delf", U + "ro$/r.txt");
		assertTrue("a read-only file is not deleted", new File(base, "ro/r.txt").exists());
	}
}
