package com.velronia.wefmanager.filechange;

import com.velronia.commons.net.mail.RawMail;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.logging.LoggingFW;

/**
 * This class is used to send emails in the background. Uses the threading
 * facility of Java.
 * 
 */
final class QueueSendTask implements Runnable
{

	private OutboundQueue owner;

	private final RawMail message;

	private final String rawMessage;

	QueueSendTask(OutboundQueue o, RawMail rawMessage, String rawMessageHeader)
	{
		owner = o;
		message = rawMessage;
		this.rawMessage = rawMessageHeader;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{

		// The header is read before sending so it can be put back if the live send fails.
		// saveToDisk needs the X-SMRecipient line in it.
		String headerText = message.getHeaderText();
		// Try and send the message immediately
		try
		{
			// true ends the task. false, meaning the smart host is off or failed, falls through to
			// direct delivery.
			if (owner.sendViaSmartHost(message.getData()))
			{
				// Message successfully sent
				return;
			}
			// Sending via smart host unsuccessful or smart host is not
			// configured

			SmtpMailer.sendRawMessage("", message, false);
		}
		catch (Exception ex)
		{
			// Place it in the queue to be sent again later
			LoggingFW.log(10000, this, "Unable to send message live. " + "Message: " + ex.getMessage() + " Will queue it.");

			message.appendHeader(headerText);
			owner.saveToDisk(message);

		}
	}
}
