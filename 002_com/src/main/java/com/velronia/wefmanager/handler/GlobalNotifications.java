/*
 * Handles the global notification settings page. With st=save it writes the recipients and subject
 * request parameters into the application configuration and forwards to mngFolders. Any other
 * request loads the current values into request attributes and shows GlobalNotifications.jsp.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

public class GlobalNotifications extends SynaManHandler
{
	@Override
	public boolean handle()
	{
		super.handle();
		String task = request.getParameter("st");
		if( task != null && task.equals("save") )
		{
			String recipients = request.getParameter("recipients");
			String subject = request.getParameter("subject");
			try
			{
				// A false result from setConfigValue is taken to mean the key does not exist yet,
				// so the value is added instead; the subject uses the same pattern.
				if( AppConfig.getInstance().setConfigValue("GlobalNotificationRecipients", recipients) == false )
				{
					AppConfig.getInstance().addConfigValue("GlobalNotificationRecipients", recipients, (short) 1 );
				}
				if( AppConfig.getInstance().setConfigValue("GlobalNotificationSubject", subject) == false )
				{
					AppConfig.getInstance().addConfigValue("GlobalNotificationSubject", subject, (short) 1 );
				}
				AppConfig.getInstance().saveConfig();
			}
			catch (InvalidInputException e)
			{
				LoggingFW.log(40000, this, "Unable to save global configuration. " + e.getMessage());
			}
			
			// The forward happens whether or not saving succeeded, because a save failure is only
			// logged.
			worker.forwardTo("mngFolders", request, response);
		}
		else
		{
			request.setAttribute("recipients", AppConfig.getInstance().getStringValue("GlobalNotificationRecipients"));
			request.setAttribute("subject", AppConfig.getInstance().getStringValue("GlobalNotificationSubject", "SynaMan $EVENT notification"));
			dispatchToJsp("GlobalNotifications.jsp");
		}
		return true;
	}

}
