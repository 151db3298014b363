/*
 * Checks that encodeId with 16 hides the password's text and that decodeId with the same 16 gives
 * it back unchanged.
 */
package com.velronia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MiscUtilsTest {

	/** The remembered password is stored scrambled and must read back unchanged. */
	@Test
	public void storedPasswordRoundTrips() {
		String stored = MiscUtils.encodeId("Secret-42 x", 16);
		// The 11-character password is stored as 43 characters, its own length plus 32.
		assertEquals(11 + 32, stored.length());
		assertFalse(stored.contains("Secret"));
		assertEquals("Secret-42 x", MiscUtils.decodeId(stored, 16));
	}
}
