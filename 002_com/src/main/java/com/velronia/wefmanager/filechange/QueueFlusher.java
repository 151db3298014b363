package com.velronia.wefmanager.filechange;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

/**
 * Thread used to flush the queue every minute.
 * 
 */
final class QueueFlusher implements Runnable
{

	private OutboundQueue owner;

	QueueFlusher(OutboundQueue ownerQ)
	{
		owner = ownerQ;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{

		LoggingFW.log(20000, this, "SMTP Queue thread successfully started");
		LoggingFW.log(10000, this, "--------------------------------------");
		LoggingFW.log(10000, this, "SMTP Queue thread successfully started");

		while (true)
		{

			// Settings are reread on every pass, so changes apply without a restart. NDRs stay on
			// unless ndrDisabled is set.
			owner.retryIntervalMinutes = AppConfig.getInstance().getIntValue("SmtpRetryInterval", 30);
			owner.retryCount = AppConfig.getInstance().getIntValue("SmtpRetryCount", 30);
			owner.ndrEnabled = !AppConfig.getInstance().getBooleanValue("ndrDisabled");

			LoggingFW.log(10000, this, "---------- Flusing SMTP queue -----------");
			owner.flushQueue();

			// Passes run one after another with a minute's pause between them. An interrupt is
			// ignored and the loop never ends.
			try
			{
				// Wait for a while till it makes sense to start sending emails
				Thread.sleep(60 * 1000);
			}
			catch (InterruptedException e1)
			{

			}
		}
	}
}
