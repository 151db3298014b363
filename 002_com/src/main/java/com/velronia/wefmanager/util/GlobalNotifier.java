/*
 * Listens for DownloadTracker triggers and turns each one into a plain-text mail to the configured
 * recipients. Registration happens inside the first getInstance call, so no mail goes out until
 * something has asked for the instance. Each trigger reads the recipients, the subject and the
 * licence afresh, so config changes apply to the next event without a restart.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.wefmanager.tracker.DownloadTracker;
import com.velronia.wefmanager.tracker.TriggerHandler;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Singleton that mails the recipients in config GlobalNotificationRecipients about every file
 * event that DownloadTracker reports. The subject is GlobalNotificationSubject with $EVENT
 * replaced by the name of the event. Enterprise edition only.
 */
public final class GlobalNotifier implements TriggerHandler {
	private static GlobalNotifier instance = null;

	/**
	 * Indexed by activity minus one: activity 1 is Download and activity 4 is Unzip.
	 */
	private static final String[] EVENTS = {"Download", "Upload", "Zip", "Unzip"};

	/**
	 * The first call registers the notifier with DownloadTracker.
	 */
	public static synchronized GlobalNotifier getInstance() {
		if (instance == null) {
			instance = new GlobalNotifier();
			DownloadTracker.getInstance().addTriggerHandler(instance);
		}
		return instance;
	}

	private GlobalNotifier() {
	}

	@Override
	public final void handleTrigger(HttpServletRequest hsr, List files, int activity, String userID, String parameter) {
		String recipients = AppConfig.getInstance().getStringValue("GlobalNotificationRecipients", "");
		// Checked before the licence, so with no recipients, or with an activity outside 1 to 4,
		// the trigger ends with no licence lookup and no log line.
		if (recipients == null || recipients.trim().length() == 0 || activity < 1 || activity > EVENTS.length) {
			return;
		}
		// Enterprise edition only
		if (new LicenseManager().getLicenseStatus() < 3) {
			LoggingFW.log(10000, this, "Global notifications are only allowed in the Enterprise edition");
			return;
		}
		String event = EVENTS[activity - 1];
		String subject = AppConfig.getInstance().getStringValue("GlobalNotificationSubject", "SynaMan $EVENT notification");
		// Example: a subject set to "Files: $EVENT" becomes "Files: Zip" for activity 3.
		subject = CommonUtils.replace(subject, "$EVENT", event);

		StringBuffer body = new StringBuffer();
		body.append("Event: ").append(event).append("\r\n");
		body.append("User: ").append(userID).append("\r\n");
		body.append("IP address: ").append(hsr.getRemoteAddr()).append("\r\n");
		body.append("Time: ").append(CommonUtils.currentDateTime()).append("\r\n");
		body.append("Files:\r\n");
		// Every element of files must be a File, or the cast throws; each path goes on its own
		// CRLF-ended line.
		for (int i = 0; i < files.size(); i++) {
			body.append("  ").append(((File) files.get(i)).getPath()).append("\r\n");
		}
		if (parameter != null && parameter.length() > 0) {
			body.append("Comments: ").append(parameter).append("\r\n");
		}

		SmtpMailer mailer = BaseHandler.getMailer();
		try {
			// A send failure is logged with its exception and not rethrown, so it never reaches
			// the caller of handleTrigger.
			mailer.sendEmail(recipients, "", "", subject, body.toString());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, "Unable to send global notification. " + e.getMessage(), e);
		}
	}
}
