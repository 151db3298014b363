/*
 * Tests downloads (dn) and uploads (up) for one user created by FileFixture, whose files sit under
 * `base`. browse logs that user in and posts a ws s=4 request that makes a folder and a path the
 * session's current location; dn and up act relative to it. Folder names are the login plus "rw$"
 * or "ro$", and they map to base/rw and base/ro on disk. The tests share these files and the
 * global AppConfig, so config changes are undone in finally blocks.
 */
package com.velronia.wefmanager.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.velronia.sradef.TestServer;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.FileFixture;
import com.velronia.wefmanager.client.ConnectionCredentials;
import com.velronia.wefmanager.fileops.FileManagerServer;
import com.velronia.wefmanager.users.UserManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Downloads (operation dn) and uploads (operation up) of a logged-in user in the folder he last
 * listed.
 */
public class FileTransferTest {
	private static final String U = "dnuser";
	private static File base;

	@BeforeClass
	public static void createUser() {
		// Returns the user's file root, which the tests use to check results on disk.
		base = FileFixture.create(U);
	}

	/** A logged-in user whose current folder is the given one */
	private static TestServer.Client browse(String folder, String path) {
		TestServer.Client c = TestServer.login(U, FileFixture.PASSWORD);
		// mp names the folder and fp the path inside it. The returned client keeps that session.
		c.post("/app", "operation", "ws", "s", "4", "mp", folder, "fp", path, "fs", "");
		return c;
	}

	private static String enc(String s) {
		// Folder names hold "$" and "/", which must be percent-encoded inside fn.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	@Test
	public void downloadsOneFileFromAnOffsetAndSeveralAsOneZip() throws Exception {
		TestServer.Client c = browse(U + "rw$", "");
		assertEquals("hello", c.get("/app?operation=dn&fn=" + enc(U + "rw$/a.txt")));
		// sfPosition=2 starts at byte 2 of "hello", which gives "llo".
		assertEquals("llo", c.get("/app?operation=dn&fn=" + enc(U + "rw$/a.txt") + "&sfPosition=2"));
		assertEquals("hello", c.get("/app?operation=dn&preview=true&fn=" + enc(U + "rw$/a.txt")));

		FileFixture.write(new File(base, "rw/b.txt"), "world");
		// ws s=5 zips the "|"-separated files under the given name. dn with path=temp then fetches
		// the zip from the temp zip folder, not from the user's folder, as the check below shows.
		// Entries come in list order.
		c.post("/app", "operation", "ws", "s", "5", "mp", U + "rw$", "fp", "", "flist", "a.txt|b.txt", "zfn", "SynaManTmpZipFileSuffix_2.zip");
		byte[] zip = c.bytes("/app?operation=dn&path=temp&fn=SynaManTmpZipFileSuffix_2.zip");
		assertEquals(200, c.status());
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		assertEquals("a.txt", in.getNextEntry().getName());
		assertEquals("b.txt", in.getNextEntry().getName());
		assertFalse(new File(base, "rw/SynaManTmpZipFileSuffix_2.zip").exists());

		// the session's temp zips go when it ends
		File[] tmp = new File(FileManagerServer.zippedTmpDirName).listFiles((d, n) -> n.endsWith("_SynaManTmpZipFileSuffix_2.zip"));
		assertEquals(1, tmp.length);
		c.get("/app?operation=logout");
		assertFalse(tmp[0].exists());
	}

	@Test
	public void downloadsOutsideTheUsersFoldersOrRightsAreRefused() {
		FileFixture.create("dnother");
		TestServer.Client c = browse(U + "rw$", "");
		// Another user's folder name is refused with 401. A ".." path that climbs out into the
		// other user's files gets 404.
		assertNotEquals("hello", c.get("/app?operation=dn&fn=" + enc("dnotherrw$/a.txt")));
		assertEquals(401, c.status());
		assertNotEquals("hello", c.get("/app?operation=dn&fn=" + enc(U + "rw$/../../files-dnother/rw/a.txt")));
		assertEquals(404, c.status());
		// a folder that is not the user's, even once it is the session's current one
		c.post("/app?operation=ws&s=11&fn=" + enc("dnotherrw$"));
		assertNotEquals("hello", c.get("/app?operation=dn&fn=" + enc("dnotherrw$/a.txt")));

		UserManager um = UserManager.getInstance();
		um.fetchUserByLogin(U).addFolder(um.fetchFolderByPk(U + "ro", U), false, false, true);
		try {
			String page = browse(U + "ro$", "").get("/app?operation=dn&fn=" + enc(U + "ro$/r.txt"));
			assertFalse(page, page.contains("readonly"));
		} finally {
			um.fetchUserByLogin(U).addFolder(um.fetchFolderByPk(U + "ro", U), true, false, true);
		}
	}

	@Test
	public void uploadsRenameOrOverwriteAndNeedWriteAccess() {
		TestServer.Client c = browse(U + "rw$", "/sub");
		c.upload("/app?operation=up", "dnload", "u.txt", "one".getBytes());
		// Only the base name of the Windows path is kept. Because u.txt already exists, the second
		// file is saved as u_<digits>.txt and the first keeps "one".
		c.upload("/app?operation=up", "dnload", "C:\\docs\\u.txt", "two".getBytes());
		assertEquals("one", FileFixture.read(new File(base, "rw/sub/u.txt")));
		String[] renamed = new File(base, "rw/sub").list((d, n) -> n.matches("u_\\d+\\.txt"));
		assertEquals(1, renamed.length);
		assertEquals("two", FileFixture.read(new File(base, "rw/sub/" + renamed[0])));

		AppConfig cfg = AppConfig.getInstance();
		// The setting is added as a boolean if it is absent. It is reset to false even if the
		// upload throws.
		if (!cfg.setConfigValue("overwriteExistingFileWhenUploading", "true")) {
			cfg.addConfigValue("overwriteExistingFileWhenUploading", "true", AppConfig.TYPE_BOOLEAN);
		}
		try {
			c.upload("/app?operation=up", "dnload", "u.txt", "three".getBytes());
		} finally {
			cfg.setConfigValue("overwriteExistingFileWhenUploading", "false");
		}
		assertEquals("three", FileFixture.read(new File(base, "rw/sub/u.txt")));

		// An upload into the ro folder leaves no file.
		browse(U + "ro$", "").upload("/app?operation=up", "dnload", "u.txt", "no".getBytes());
		assertFalse(new File(base, "ro/u.txt").exists());
	}

	@Test
	public void desktopClientLaunchFileCarriesTheUsersToken() {
		String jnlp = TestServer.login(U, FileFixture.PASSWORD).get("/app?operation=loadEb");
		// The JNLP launch file must name the client app and keep no "##" markers.
		assertTrue(jnlp, jnlp.contains("SynaManClientApp") && !jnlp.contains("##"));
		// Captures the argument after -conp. ConnectionCredentials parses it back and must give
		// the server URL with a trailing slash.
		Matcher conp = Pattern.compile("<argument>-conp</argument>\\s*<argument>([^<]+)</argument>").matcher(jnlp);
		assertTrue(jnlp, conp.find());
		// the desktop client reads the token back
		ConnectionCredentials client = new ConnectionCredentials();
		client.applyCredentials(conp.group(1));
		assertTrue(conp.group(1), client.isApplied());
		assertEquals(TestServer.url() + "/", client.getServerUrl().toString());
	}

	@Test
	public void explorePageStaysBehindTheLicenceCheck() {
		String page = TestServer.login(U, FileFixture.PASSWORD).get("/app?operation=explore");
		// Without a licence the explore operation answers with the Register page.
		assertTrue(page, page.contains("<title>Register</title>"));
	}
}
