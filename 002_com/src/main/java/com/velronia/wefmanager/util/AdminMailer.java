/*
 * The one lazily made instance sends mail to the configured admin address, using the mailer that
 * BaseHandler.getMailer builds from the SMTP settings.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.handler.BaseHandler;

/**
 * Sends emails to the admin ("adminEmail").
 */
final class AdminMailer {

	private static AdminMailer instance = null;

	private AdminMailer() {}

	static AdminMailer getInstance() {
		if (instance == null) {
			instance = new AdminMailer();
		}
		return instance;
	}

	void sendMail(String subject, String body) {
		// Read on each call; a missing key yields empty, which skips sending and logs a line
		// instead.
		final String admin = AppConfig.getInstance().getStringValue("adminEmail", "");
		if (admin.length() == 0) {
			LoggingFW.log(30000, this, "No admin email address, not sent: " + subject);
			return;
		}
		final SmtpMailer mailer = BaseHandler.getMailer();
		try {
			mailer.sendEmailWithOptions(admin, "", "", subject, body, false);
		} catch (VelroniaException e) {
			// Send failures are logged, never thrown to the caller.
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}
}
