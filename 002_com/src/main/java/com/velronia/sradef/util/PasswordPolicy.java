/*
 * One static check returns a reason string or null; the length rule is tested before the mix of
 * letters and digits.
 */
package com.velronia.sradef.util;

/**
 * The rules a password chosen by a user must follow.
 */
public class PasswordPolicy {

	public static final int MIN_LENGTH = 8;

	/**
	 * Checks the strength of a password.
	 * 
	 * @param pwd the password to check
	 * @return null if the password is acceptable, otherwise the reason it is not (no closing period)
	 */
	public static String validate(String pwd) {
		// Null counts as too short; length counts UTF-16 chars, e.g. "abc12" fails here.
		if (pwd == null || pwd.length() < MIN_LENGTH) {
			return "The password must be at least " + MIN_LENGTH + " characters long";
		}
		boolean letter = false, digit = false;
		for (int i = 0; i < pwd.length(); i++) {
			char c = pwd.charAt(i);
			// Any Unicode letter or digit counts; "abcdefgh" passes the length rule but fails the
			// mix rule.
			letter |= Character.isLetter(c);
			digit |= Character.isDigit(c);
		}
		if (!letter || !digit) {
			return "The password must contain both letters and digits";
		}
		return null;
	}
}
