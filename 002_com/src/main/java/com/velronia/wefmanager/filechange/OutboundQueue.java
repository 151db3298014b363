package com.velronia.wefmanager.filechange;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapperSendException;
import com.velronia.commons.net.mail.RawMail;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.profile.ProfileListener;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.ExtensionFileFilter;
import com.velronia.commons.util.ProfileRegistry;
import com.velronia.commons.util.SequenceGenerator;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.wefmanager.util.MailStoragePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

/**
 * Singleton outbound SMTP queue. Each message is first tried live on its own thread. A failed
 * message is written as a .eml file to storage folder 2, and a QueueFlusher thread retries it once
 * a minute.
 */
public final class OutboundQueue implements ProfileListener {

	/**
	 * The first call also creates the queue folder, registers with ProfileRegistry and starts the
	 * flusher thread.
	 */
	public static OutboundQueue getInstance() {
		if (instance == null) {
			instance = new OutboundQueue();
		}
		return instance;
	}

	/**
	 * Keyed by queued file name, holding each file's QueueEntry. Entries live only in memory, so a
	 * file found on disk with no entry is tried at once with a new entry.
	 */
	HashMap pending;

	/**
	 * Both limits are defaults; the flusher reloads them from AppConfig before every pass.
	 */
	long retryIntervalMinutes = 30;

	long retryCount = 30;

	/**
	 * Overwritten by the flusher on every pass from "ndrDisabled".
	 */
	boolean ndrEnabled = false; // We are turning off ndr by default

	private static OutboundQueue instance = null;

	/**
	 * Template for the NDR body. #Recipient#, #Reason# and #Message# are filled from the keys of
	 * the same name.
	 */
	private static final String ndrFilePath = StaticConfig.getInstance().getConfigFolder() + "NDR.txt";

	static final Object queueTag = "OutboundSmtpQueue";

	private OutboundQueue() {

		LoggingFW.log(10000, this, "SMTP retry Interval = " + retryIntervalMinutes + ", retry count = " + retryCount);

		MailStoragePaths.getInstance();
		File folder;
		// A folder that cannot be created is only logged; construction still completes.
		if ((!(folder = new File(MailStoragePaths.getFolderPath(2))).exists()) && (!folder.mkdir())) {
			LoggingFW.log(40000, this, "Unable to create Outbound Queue Directory. Will not be able to send any out bound email messages.");
		}

		pending = new HashMap();

		CommonUtils.traceCaller(new Throwable());
		ProfileRegistry.getInstance().register(this);

		// Now start the thread to flush the queue
		QueueFlusher queueFlusher;
		// Started last, after pending exists, because the flusher's first pass reads it.
		Thread t = new Thread(queueFlusher = new QueueFlusher(this));
		t.start();
	}

	/**
	 * Deletes the queued file when its time stamp is older than the total retry window.
	 * 
	 * @param file
	 * @return true if the file was deleted
	 */
	private boolean deleteIfExpired(File file) {

		if (file.getName() == null) {
			return false;
		}

		file.getName();
		// Queued names have the form "<id>-<millis>.eml" (see saveToDisk). The timestamp is taken
		// between the first '-' and the first '.'; names in any other form are never expired here.
		int positionOfDash = file.getName().indexOf('-');
		int posiitonOfDot = file.getName().indexOf('.');

		if ((positionOfDash == -1) || (posiitonOfDot == -1)) {
			return false;
		}

		String time = file.getName().substring(positionOfDash + 1, posiitonOfDot);

		long t = -1;
		try {
			t = Long.parseLong(time);
		}
		catch (NumberFormatException e) {
			return false;
		}

		// With the defaults, 30 retries x 30 minutes = 15 hours, plus 1 hour gives a 16 hour
		// limit. The age is counted from when the file was saved, not from the last attempt.
		if (t < (System.currentTimeMillis() - ((retryCount * retryIntervalMinutes * 60 * 1000) + (60 * 60 * 1000)))) { // Retry
		// again
		// =
		// 1
		// hour
		// +
		// (retry
		// count *
		// interval
		// between
		// retries)
			// File too old and should be deleted
			LoggingFW.log(30000, this, "Deleting the file " + file.getName() + " as it is too old");
			file.delete();
			return true;
		}
		return false;
	}

	/**
	 * NDR - Non Delivery Reprort
	 * @param rawMessage
	 * @param smtpReturnCode
	 * @param messageFromException
	 * @param fileName
	 */
	final void sendNonDeliveryReport(String rawMessage, int smtpReturnCode, String messageFromException, String fileName) {

		Hashtable data = new Hashtable(5);

		File ndrFile;
		// The default template is written only when the file is missing.
		if (!(ndrFile = new File(ndrFilePath)).exists()) {
			CommonUtils
					.writeTextFile(
							ndrFile,
							"This is E-Mail Deliver Failure Notification. " + "We were unable to send your message to the following addresses. This is permenant error.\r\n\r\n"
									+ "#Recipient#\r\n\r\n" + "#Reason#\r\n\r\n"
									+ "--- Below this line is a copy of the message.\r\n\r\n" + "#Message#");
		}

		// Covers a template that could not be written.
		if (!ndrFile.exists()) {
			LoggingFW.log(40000, this, "NDR file not found.");
			return;
		}

		SmtpMailer mailer = new SmtpMailer();
		MimeMessage mimeMessage = mailer.parseMessage(rawMessage.getBytes());

		// Check if the message is already an NRD message. In such cases, we
		// should not be sending the NDR messages.
		String t = null;
		try {
			// Several X-SMNDR values are joined with ",", so only a single value of "true"
			// matches.
			t = mimeMessage.getHeader("X-SMNDR", ",");
		}
		catch (MessagingException e) {
			LoggingFW.log(30000, this, e.getMessage(), e);
		}
		if ((t != null) && (t.equalsIgnoreCase("true"))) {
			// The message that bounced was itself a NDR. Don't send an NDR of
			// this.
			return;
		}

		// Find out who sent the message
		String sender = null;

		try {
			// The Sender header, else the first From address
			Address from = mimeMessage.getSender() != null ? mimeMessage.getSender() : (mimeMessage.getFrom() != null ? mimeMessage.getFrom()[0] : null);
			sender = from != null ? ((InternetAddress) from).getAddress() : "";
		}
		catch (MessagingException e) {
			LoggingFW.log(30000, this, e.getMessage(), e);
		}
		if ((sender == null) || (sender.trim().length() == 0)) {
			LoggingFW.log(10000, this, "Wanted to send non-delivery-report but no FROM found of the undelivered message");
			return;
		}

		// Skip messages that are themselves notifications
		try {
			String[] tValue;
			// Any X-SMNotify value suppresses the NDR. NDRs built below carry this header, so a
			// bounced NDR never produces another one.
			if ((tValue = mimeMessage.getHeader("X-SMNotify")) != null) {
				// Don't send anything back
				return;
			}
		}
		catch (MessagingException e) {
			LoggingFW.log(10000, this, " Cannot get X-SMNotify header " + e.getMessage());
		}

		// Next, send the Non Delivery Report (NDR) to the Sender
		Address[] toAddresses = null;
		try {
			// X-SMRecipient, set per recipient by enqueue, is preferred. Otherwise every To, Cc
			// and Bcc recipient is listed.
			toAddresses = SmtpMailer.parseRecipients(mimeMessage.getHeader("X-SMRecipient"));
			if (toAddresses == null) {
				toAddresses = mimeMessage.getAllRecipients();
			}
			if (toAddresses == null) {
				return;
			}
		}
		catch (MessagingException e1) {
			LoggingFW.log(10000, this, "Recipient list is null in file " + fileName);
			return;
		}

		// Gather all the addresses of whom the message should have been sent
		// to.

		StringBuffer toStringBuffer = new StringBuffer();
		for (int i = 0; i < toAddresses.length; i++) {
			if (i != 0) {
				toStringBuffer.append(", ");
			}
			toStringBuffer.append(toAddresses[i].toString());
		}

		toStringBuffer.append(" .");

		data.put("Recipient", toStringBuffer.toString());

		// Get the reason
		String tmp = messageFromException;

		// Codes of zero or less, such as the -1 passed after retries run out, add nothing to the
		// given text. Unlisted codes add only the number.
		if (smtpReturnCode > 0) {
			tmp += "\nRemote host said: " + smtpReturnCode + " ";

			if (smtpReturnCode == 421) {
				// 421 and 221 name the sender's domain, not the recipient's.
				tmp += SmtpMailer.getDomainOf(sender) + " Service not available";
			}
			else if (smtpReturnCode == 450) {
				tmp += " Requested mail action not taken: mailbox unavailable";
			}
			else if (smtpReturnCode == 550) {
				tmp += " Requested mail action not taken: mailbox unavailable";
			}
			else if (smtpReturnCode == 451) {
				tmp += " Requested action aborted: error in processing";
			}
			else if (smtpReturnCode == 452) {
				tmp += " Requested action not taken: insufficient system storage";
			}
			else if (smtpReturnCode == 552) {
				tmp += " Requested mail action aborted: exceeded storage allocation";
			}
			else if (smtpReturnCode == 553) {
				tmp += " Requested action not taken: mailbox name not allowed";
			}
			else if (smtpReturnCode == 553) {
				tmp += " Transaction failed";
			}
			else if (smtpReturnCode == 221) {
				tmp += " " + SmtpMailer.getDomainOf(sender) + " Service closing transmission channel";
			}
		}

		data.put("Reason", tmp);

		// Finally, attach the message but just the headers

		StringBuffer headerBuffer = new StringBuffer("");

		try {

			Enumeration enumeration = mimeMessage.getAllHeaderLines();

			while (enumeration.hasMoreElements()) {
				String headerLine, headerUpperCase;
				// Matching is by prefix on the upper-cased line, so any header whose name starts
				// with one of these words is also kept.
				headerUpperCase = (headerLine = (String) enumeration.nextElement()).toUpperCase().trim();

				// Append only some of the headers - not all
				if (headerUpperCase.startsWith("RETURN-PATH") || headerUpperCase.startsWith("FROM") || headerUpperCase.startsWith("RECEIVED") || headerUpperCase.startsWith("DATE")
						|| headerUpperCase.startsWith("SUBJECT") || headerUpperCase.startsWith("TO") || headerUpperCase.startsWith("BCC") || headerUpperCase.startsWith("CC")) {
					headerBuffer.append(" " + headerLine + " \r\n");
				}
			}
		}
		catch (MessagingException e1) {
			LoggingFW.log(40000, this, "Message Header cannot be extracted " + e1.getMessage());
		}

		if (headerBuffer.length() > 0) {
			data.put("Header", headerBuffer.toString());
		}
		else {
			data.put("Header", "No Header Found");
		}

		// See if the body of the message has to be sent
		if (AppConfig.getInstance().getBooleanValue("sendBodyInNDR")) {
			String tmp2;
			if ((tmp2 = SmtpMailer.getMessageText(mimeMessage)) != null) {
				// The body is cut to 250 characters plus 16 dots.
				if (tmp2.length() > 250) {
					tmp2 = tmp2.substring(0, 250) + "................";
				}
			}

			data.put("Message", tmp2 != null ? tmp2 : "");
		}
		else {
			// An empty value makes the placeholder disappear instead of staying in the text.
			data.put("Message", ""); // Empty string. It will replace
			// #Message#
		}

		String ndrBody = CommonUtils.fillTemplate(ndrFilePath, data);

		// Falls back to "postmaster" when not configured.
		String smtpFromForNDR = AppConfig.getInstance().getStringValue("senderEmailForNdr", "postmaster");

		StringBuffer ndrMessage = new StringBuffer(1024);
		ndrMessage.append("Subject:  Delivery Status Notification(FAILURE)").append("\r\n");
		ndrMessage.append("From: ").append(smtpFromForNDR).append("\r\n");

		// Marks the NDR so that a bounce of it is suppressed by the X-SMNotify check above.
		ndrMessage.append("X-SMNotify: NDR\r\n"); // This is what we will
															// see in the bounced Message

		ndrMessage.append("To: ").append(sender).append("\r\n");
		ndrMessage.append("\r\n\r\n");
		ndrMessage.append(ndrBody);
		try {

			// The NDR is sent once, directly and not queued; a failure is only logged and the NDR
			// is dropped.
			SmtpMailer.sendRawTo(new RawMail(ndrMessage.toString().trim().getBytes()), sender, "");

			LoggingFW.log(10000, this, " NDR sent successfully to " + sender + ". The message for which the NDR was generate was from " + sender
					+ " and was not delivered to " + toStringBuffer + " with Subject " + (mimeMessage.getSubject() == null ? " [BLANK]" : mimeMessage.getSubject()));
		}
		catch (Exception ex) {
			LoggingFW.log(10000, this, "Unable to send NDR message live. Message: " + ex.getMessage() + " . This NDR was intended for " + sender
					+ " and was not delivered to " + toStringBuffer);
		}
	} // End of sendNonDeliveryReport()

	/**
	 * Queues the message for the given recipient. When no recipient is given,
	 * the message is queued once for each recipient found in its headers.
	 * 
	 * @param rawMessage
	 * @param smtpTo
	 */
	public final void enqueue(RawMail rawMessage, String smtpTo) {

		// Add the headers to the message
		if ((smtpTo == null) || (smtpTo.length() <= 0)) {

			// With no recipient given, X-SMRecipient wins; To and Cc are read only when it is
			// absent, and Bcc never. Each address recurses with its own smtpTo, giving one copy
			// and one send thread per recipient. A parse failure drops the whole message with only
			// a log entry.
			try {

				String headerText = rawMessage.getHeaderText();
				InternetHeaders headers;
				Address[] toAddresses = SmtpMailer.parseRecipients((headers = new InternetHeaders(CommonUtils.toInputStream(headerText))).getHeader("X-SMRecipient"));

				// Wanted to see if there is a SM Recipient header. If
				// it is there, leave as is. Otherwise, attach it.
				Address[] ccAddresses = null;
				if (toAddresses == null) {
					toAddresses = SmtpMailer.parseRecipients(headers.getHeader("To"));
					ccAddresses = SmtpMailer.parseRecipients(headers.getHeader("Cc"));
				}

				if (toAddresses != null) {
					for (int i = 0; i < toAddresses.length; i++) {
						enqueue(rawMessage, ((InternetAddress) toAddresses[i]).getAddress());
					}
				}

				if (ccAddresses != null) {
					for (int i = 0; i < ccAddresses.length; i++) {
						enqueue(rawMessage, ((InternetAddress) ccAddresses[i]).getAddress());
					}
				}
			}
			catch (Exception ex) {
				LoggingFW.log(30000, this, "Unable to parse message headers. " + ex.getMessage());
				return;
			}
			return;
		}

		String headerText = rawMessage.getHeaderText();

		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(10000, this, "PushInQueue before header removal = [" + headerText + "]");
		}

		// The same RawMail is reused for every recipient in the loop above. The previous recipient
		// header is stripped first so that each copy carries only its own.
		headerText = SmtpMailer.stripRecipientHeader(headerText);

		String newHeader = "X-SMRecipient: " + smtpTo.trim() + "\r\n" + headerText.trim();
		rawMessage.appendHeader(newHeader);

		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(10000, this, "PushInQueue header = [" + newHeader + "]");
		}

		// At this point, we have the message with the "X-SMRecipient"
		// header.
		String queuedHeader;
		if ((queuedHeader = rawMessage.getHeaderText()).indexOf("X-SMRecipient") != -1) {
			// Each send thread gets its own RawMail built from the data as it stands now, because
			// the caller's object is rewritten for the next recipient.
			RawMail rawMailToBeEnqueued = new RawMail(rawMessage.getData());
			QueueSendTask queueSendTask;

			(new Thread(queueSendTask = new QueueSendTask(this, rawMailToBeEnqueued, queuedHeader))).start();
			return;
		}
		LoggingFW.log(40000, this, "Pushing email to queue but no X_SMRecipient is found. ", new Throwable());
	} // End of enqueue()

	/**
	 * Try and send this raw message (bytes) via Outgoing Mail Server
	 * 
	 * @param rawMessage
	 */
	boolean sendViaSmartHost(byte[] rawMessage) {

		// false covers both "smart host off" and "smart host failed"; callers then try direct
		// delivery.
		if (AppConfig.getInstance().getBooleanValue("useSmartHost") == false) {
			return false; // Indicate that this did not happen and the caller
							// should try directly
		}

		SmtpMailer mailer = BaseHandler.getMailer();

		try {
			MimeMessage mimeMessage = mailer.parseMessage(rawMessage);

			String[] recipients;
			// Each X-SMRecipient value becomes one envelope recipient; To and Cc are not used
			// here.
			InternetAddress toAddresses[] = new InternetAddress[(recipients = mimeMessage.getHeader("X-SMRecipient")).length];

			for (int i = 0; i < recipients.length; i++) {
				toAddresses[i] = new InternetAddress(recipients[i]);
			}

			return mailer.sendMessage(mimeMessage, toAddresses);
		}
		catch (VelroniaException e) {
			LoggingFW.log(40000, this, "Unable to send email via smart host. " + e.getMessage());
		}
		catch (MessagingException e) {
			LoggingFW.log(40000, this, "Unable to send email via smart host. " + e.getMessage());
		}

		return false;
	}

	/**
	 * Writes the message to the outbound queue folder and records it as pending.
	 * 
	 * @param rawMessage
	 * @return the name of the queued file, or an empty string if it was not saved
	 */
	String saveToDisk(RawMail rawMessage) {

		String headerText = rawMessage.getHeaderText();

		// Refused without X-SMRecipient, because both the retry and the smart host path take
		// recipients from it.
		if (headerText.indexOf("X-SMRecipient") == -1) {
			LoggingFW.log(30000, this, "Trying to save email to disk but no X-SMRecipient header found.");
			return "";
		}

		// Update the ID
		int id;
		// Example name: "17-1700000000000.eml". deleteIfExpired parses the millis part, and
		// flushQueue picks files up by the .eml extension.
		String filename = (id = SequenceGenerator.getInstance().next("SmtpQueue")) + "-" + System.currentTimeMillis() + ".eml";

		MailStoragePaths.getInstance();
		File file = new File(MailStoragePaths.getFolderPath(2), filename);

		CommonUtils.writeFile(file, rawMessage.getData());
		// Saved after each write so ids keep increasing across restarts.
		SequenceGenerator.getInstance().save();

		// Create an entry and initialize it
		QueueEntry q = new QueueEntry();
		// Starts at 1 because the live attempt has already failed. Setting lastAttemptTime now
		// makes the first retry wait a full interval.
		q.failureCount = 1;
		q.fileName = file.getName();
		q.lastAttemptTime = System.currentTimeMillis();

		pending.put(q.fileName, q);

		return filename;
	}

	/**
	 * Try and send messages from the Smtp Outbound Queue
	 * 
	 */
	void flushQueue() {

		// Send file(s) from the queue

		MailStoragePaths.getInstance();
		File folder = new File(MailStoragePaths.getFolderPath(2));
		LoggingFW.log(10000, this, "Flushing mail queue for: " + folder.getAbsolutePath());

		ExtensionFileFilter f_ptr;
		(f_ptr = new ExtensionFileFilter()).addExtension(".eml");

		File[] files = folder.listFiles(f_ptr);
		long start = System.currentTimeMillis();

		for (int i = 0; i < files.length; i++) {

			// Check and see if this file was processed recently.
			// If this file was processed recently, do not proceed
			// further.
			QueueEntry item;
			// Skips files tried within the last retryIntervalMinutes. With the default of 30, a
			// file that failed 20 minutes ago waits for a later pass.
			if (((item = (QueueEntry) pending.get(files[i].getName())) != null) && (item.lastAttemptTime > (System.currentTimeMillis() - (retryIntervalMinutes * 60 * 1000)))) {
				if (LoggingFW.isDebugEnabled(queueTag)) {
					LoggingFW.log(10000, queueTag, "File " + files[i].getName() + " was processed last processed less than " + retryIntervalMinutes
							+ " minutes.");
				}
				continue;
			}

			// If this file was lying around for too long, remove it.
			if (deleteIfExpired(files[i])) {
				if (LoggingFW.isDebugEnabled(queueTag)) {
					LoggingFW.log(10000, queueTag, "Deleting file " + files[i].getName() + ". It is too old");
				}
				continue;
			}

			if (item == null) {
				item = new QueueEntry();
			}

			// Check if the failure count has been exceeded
			if (item.failureCount > retryCount) {
				LoggingFW.log(10000, queueTag, "Could not send email embedded in file: " + files[i] + ". This is a fatal error and the"
						+ " file will be removed from queue. Message: ");

				// Send the Non Delivery Report
				if (ndrEnabled) {
					try {
						// The file is read for the NDR before it is deleted. It is deleted
						// whatever the NDR outcome.
						String str = CommonUtils.readFileAsString(files[i]);
						sendNonDeliveryReport(str, -1, "Could not send email after several retries.", files[i].getName());
					}
					catch (FileNotFoundException ex) {
						LoggingFW.log(40000, this, ex.getMessage());
					}
					catch (IOException ex) {
						LoggingFW.log(40000, this, ex.getMessage());
					}
				}
				if (LoggingFW.isDebugEnabled(queueTag)) {
					LoggingFW.log(10000, queueTag, "Removing file " + files[i].getName() + ". It failed more than " + retryCount + " times");
				}
				pending.remove(files[i].getName());
				if (!files[i].delete()) {
					LoggingFW.log(30000, this, "Unable to delete a file from the OutboundQueue: " + files[i].getName());
				}
				continue;
			}

			try {

				// Read the message from file
				byte[] bytes = CommonUtils.readFileBytes(files[i]);

				LoggingFW.log(10000, this, "About to send email in file: " + files[i].getName());

				// Send the message

				if (LoggingFW.isDebugEnabled(queueTag)) {
					LoggingFW.log(10000, queueTag, "Attempting to send " + files[i].getName());
				}

				RawMail rawMessage;
				String headerText = (rawMessage = new RawMail(bytes)).getHeaderText();

				// Smart host first; direct delivery only when that returns false.
				if (sendViaSmartHost(bytes) == false) {
					SmtpMailer.sendRawMessage("", rawMessage, false);
				}

				LoggingFW.log(10000, this, "Mail was sent successfully for file: " + files[i].getName());

				if (LoggingFW.isDebugEnabled(queueTag)) {
					LoggingFW.log(10000, queueTag, "Message embedded in " + files[i].getName() + " was successfully sent. It will be removed from the queue.");
				}

				if (!files[i].delete()) {
					LoggingFW.log(30000, this, "Unable to delete a file from the OutboundQueue: " + files[i].getName());
				}

				// Update the owner's pending hashmap
				pending.remove(files[i].getName());
				continue;
			}
			catch (IOException ex) {
				// A read failure counts as a failed attempt and is retried, like a transient send
				// error.
				LoggingFW.log(40000, this, ex.getMessage());
				// Wait for the next iteration
			}
			catch (JavaMailWrapperSendException jmsEx) {
				// Severity 1 is permanent: the file is dropped at once with an NDR and no further
				// retries. Other levels are retried.
				if (jmsEx.getSeverityLevel() == 1) {
					// This is a fatal error. Remove this
					// file from the folder.
					pending.remove(files[i].getName());

					LoggingFW.log(10000, queueTag, "Could not send email embedded in file: " + files[i] + ". This is a fatal error and the"
							+ " file will be removed from queue. Message: " + jmsEx.getMessage());

					if (LoggingFW.isDebugEnabled(queueTag)) {
						LoggingFW.log(10000, queueTag, "Fatal email encountered in " + files[i].getName() + ". Message = " + jmsEx.getMessage());
					}

					// Send the Non Delivery Report
					if (ndrEnabled) {
						try {
							String str = CommonUtils.readFileAsString(files[i]);
							sendNonDeliveryReport(str, jmsEx.getSmtpReturnCode(), jmsEx.getMessage(), files[i].getName());
						}
						catch (FileNotFoundException ex) {
							LoggingFW.log(40000, this, ex.getMessage());
						}
						catch (IOException ex) {
							LoggingFW.log(40000, this, ex.getMessage());
						}
					}

					if (!files[i].delete()) {
						LoggingFW.log(30000, this, "Unable to delete a file from the "
								+ "OutboundQueue: " + files[i].getName());
					}
					continue;
				}
				else {
					// We have some problem connecting to the SMTP host. The
					// severity is not 1, which means that we will retry again
					// after waiting sometime.
					LoggingFW.log(10000, queueTag, "Could not send email embedded in file: " + files[i] + ". This is attempt number " + item.failureCount
							+ ". Message: " + jmsEx.getMessage());
				}
			}
			catch (Exception ex) {
				// We have some problem connecting to the SMTP host. We will
				// retry again after waiting sometime.
				LoggingFW.log(10000, queueTag, "Could not send email embedded in file: " + files[i] + ". This is attempt number " + item.failureCount
						+ ". Message: " + ex.getMessage());
			}

			// Update the failure count
			item.failureCount = item.failureCount + 1;
			item.fileName = files[i].getName();
			// Restarts the retry interval wait for this file.
			item.lastAttemptTime = System.currentTimeMillis();

			if (LoggingFW.isDebugEnabled(queueTag)) {
				LoggingFW.log(10000, queueTag, "Failure count for " + files[i].getName() + " has been increased to " + item.failureCount);
			}

			// Needed for files that had no entry yet.
			pending.put(item.fileName, item);
		}
		if (LoggingFW.isDebugEnabled(queueTag)) {
			LoggingFW.log(10000, queueTag, "Outbound queue iteration completed in " + (System.currentTimeMillis() - start) + " ms.");
		}
	} // End of flushQueue
}
