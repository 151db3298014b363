/*
 * Stateless range tests on a numeric SMTP reply; the singleton instance exists, but both tests are
 * static.
 */
package com.velronia.commons.ant;

/**
 * Classifies SMTP reply codes by their first digit.
 */
public final class SmtpReply {
	private static final SmtpReply instance = new SmtpReply();

	private SmtpReply() {
	}

	public static SmtpReply getInstance() {
		return instance;
	}

	/**
	 * 2xx: the command was carried out.
	 */
	public static boolean isPositiveCompletion(int reply) {
		// 250 gives true; 354 and 550 give false.
		return reply >= 200 && reply < 300;
	}

	/**
	 * 3xx: the server waits for more, e.g. the message after DATA.
	 */
	public static boolean isPositiveIntermediate(int reply) {
		// 354 gives true. Codes such as 99 or 600 match neither this test nor the one above.
		return reply >= 300 && reply < 400;
	}
}
