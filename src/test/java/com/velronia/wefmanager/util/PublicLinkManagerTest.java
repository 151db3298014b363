/*
 * Checks two things about PublicLinkManager. First, links made through the singleton are read back
 * intact by a fresh instance, as after a restart: the file names, files, mount point, password
 * hash and flags. A removed link is gone both in memory and after the reload. Second,
 * isValidLinkId checks the id's length, its embedded address and its numeric time.
 */
package com.velronia.wefmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velronia.sradef.TestServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class PublicLinkManagerTest {

	@BeforeClass
	public static void startServer() {
		TestServer.url();	// the install folder, its config and the build number the links are stored with
	}

	/**
	 * The id is everything after "pubopp&id=", which is ten characters long, in the URL that
	 * createLink returns.
	 */
	private static String idOf(String url) {
		return url.substring(url.indexOf("pubopp&id=") + 10);
	}

	/**
	 * The private constructor is called through reflection, so the links come only from what was
	 * saved and not from the instance already in memory.
	 */
	private static PublicLinkManager reloaded() throws Exception {
		Constructor<PublicLinkManager> c = PublicLinkManager.class.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();		// reads PublicLinks.dat as a restart does
	}

	@Test
	public void linksSurviveARestartAndARemovalSticks() throws Exception {
		PublicLinkManager m = PublicLinkManager.getInstance();
		// The non-ASCII letters and the space check that file names survive saving and reloading
		// unchanged.
		String[] files = { "Über ü.txt", "b.txt" };
		String guarded = idOf(m.createLink("Docs$", "/data/Docs/sub", files, false, false, System.currentTimeMillis() + 60000, "10.1.2.3", "bob", "secret", true));
		String open = idOf(m.createLink("Docs$", "/data/Docs", new String[] { "c.txt" }, true, false, 9999999999999L, "10.1.2.3", "bob", "", false));
		assertTrue(guarded.contains("X10A1A2A3"));

		PublicLink back = reloaded().findValidLink(guarded);
		assertEquals(Arrays.asList(files), back.getFileNameList());
		assertEquals(new File("/data/Docs/sub", "b.txt"), back.getFiles().get(1));
		assertEquals("Docs$", back.getMountPoint());
		// The password is not stored as text. Its String.hashCode comes back through getOption.
		assertEquals("secret".hashCode(), back.getOption());
		assertTrue(back.isNotify() && ! back.isUpload() && reloaded().findValidLink(open).isUpload());

		m.removeLink(guarded);
		m.removeLink(open);
		// Saved before the reload, so the removal reaches the stored links.
		m.saveLinks();
		assertNull(m.findValidLink(guarded));
		assertNull("a removed link stays removed after a restart", reloaded().findValidLink(open));
	}

	@Test
	public void linkIdValidation() throws Exception {
		// The link has already expired, yet its id still passes below. So isValidLinkId judges
		// only the id's form, not its expiry.
		String id = idOf(PublicLinkManager.getInstance().createLink("Docs$", "/d", new String[] { "a" }, false, false,
				System.currentTimeMillis() - 1, "192.168.1.20", "bob", "", false));
		assertTrue(PublicLinkManager.isValidLinkId(id));
		assertFalse(PublicLinkManager.isValidLinkId(null));
		assertFalse("too short", PublicLinkManager.isValidLinkId("1234567890123X1A2"));
		// Builds a bad id from a real one. The first 14 characters are the 13-digit time and the
		// X, and the last 5 are the tail. Between them goes 999A1A1A1, which has a part above 255
		// and so is no address.
		assertFalse("not an IP address", PublicLinkManager.isValidLinkId(id.substring(0, 14) + "999A1A1A1" + id.substring(id.length() - 5)));
		// The same layout as a real id (13 time characters, X, address, 5-character tail), but
		// with a letter inside the time.
		assertFalse("time is not a number", PublicLinkManager.isValidLinkId("12345678901x3X192A168A1A20abcde"));
	}
}
