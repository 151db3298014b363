/*
 * Tests sign-up through invitation links that it builds itself. invitation() joins the "fuse"
 * config value, the end time in milliseconds, 0 and the email with "|", encrypts that text with
 * Encryptor, and writes each UTF-8 byte of the result as two lowercase hex digits in id. For
 * example, byte 0x05 becomes "05" because %02x pads. An end time of now + 3600000 is one hour
 * ahead, and now - 1000 is already past.
 */
package com.velronia.wefmanager.handler;

import static org.junit.Assert.assertTrue;

import com.velronia.commons.ant.Encryptor;
import com.velronia.sradef.TestServer;
import com.velronia.sradef.config.AppConfig;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Sign-up through an invitation link (operation inviteCreator, parameter id).
 */
public class InviteCreatorTest {

	/** A link for this install, whose id is its config value "fuse" */
	private static String invitation(long endTime, String email) {
		String token = Encryptor.encrypt(AppConfig.getInstance().getStringValue("fuse") + "|" + endTime + "|0|" + email, "PLACEHOLDER_KEY!");
		StringBuilder hex = new StringBuilder();
		for (byte b : token.getBytes(StandardCharsets.UTF_8)) {
			hex.append(String.format("%02x", b));
		}
		return "/app?operation=inviteCreator&id=" + hex;
	}

	@Test
	public void invitationSignsUpANewUserWithAStrongPasswordUntilItExpires() {
		TestServer.admin();
		TestServer.Client c = TestServer.anonymous();
		// A valid link shows the password form.
		assertTrue(c.get(invitation(System.currentTimeMillis() + 3600000L, "erin@example.com")).contains("name=\"pwd1\""));
		// Each st=ca post is refused with its own message: the passwords differ, "short1" has only
		// 6 characters, and "lettersonly" has no digit. The last post is accepted.
		String page = c.post("/app?operation=inviteCreator", "st", "ca", "uName", "Erin", "pwd1", "erin-pw1", "pwd2", "erin-pw2");
		assertTrue(page, page.contains("do not match"));
		page = c.post("/app?operation=inviteCreator", "st", "ca", "uName", "Erin", "pwd1", "short1", "pwd2", "short1");
		assertTrue(page, page.contains("at least 8"));
		page = c.post("/app?operation=inviteCreator", "st", "ca", "uName", "Erin", "pwd1", "lettersonly", "pwd2", "lettersonly");
		assertTrue(page, page.contains("letters and digits"));
		c.post("/app?operation=inviteCreator", "st", "ca", "uName", "Erin", "pwd1", "erin-pass1", "pwd2", "erin-pass1");

		// The new user's login is the invited email. code="3" in the folder list marks a
		// successful log-in.
		assertTrue(ManageUsersTest.folders("erin@example.com", "erin-pass1").contains("code=\"3\""));
		// A second link for the same email reports an existing user, and a past end time reports
		// expiry.
		assertTrue(TestServer.anonymous().get(invitation(System.currentTimeMillis() + 3600000L, "erin@example.com")).contains("already exists"));
		assertTrue(TestServer.anonymous().get(invitation(System.currentTimeMillis() - 1000, "fay@example.com")).contains("expired"));
	}
}
