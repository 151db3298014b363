/*
 * Runs as the end-of-day task. It refreshes UPnP mappings in the background and checks for a newer
 * build. When auto update is off it only emails the admin; otherwise it downloads the build, polls
 * until the download job reports finished, then mails and restarts the server. A VelroniaException
 * anywhere in the run is logged as a connectivity problem and ends it.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.ant.task.DownloadProgressManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.EndOfDayTask;
import com.velronia.sradef.util.NewsStore;
import com.velronia.sradef.util.ServerManager;
import com.velronia.sradef.util.VersionManager;

/**
 * Updates SynaMan by performing the following steps...
 * <ol>
 * <li>It checks if there is a new version.</li>
 * <li>It kicks off a download of files.</li>
 * <li>It waits for the download to complete.</li>
 * <li>It restarts SynaMan</li>
 * </ol>
 * <p>
 * This class checks for new version and then asks VersionManager to do the 
 * downloading.
 */
public final class AutoUpdater implements EndOfDayTask
{
	private static AutoUpdater instance = null;
	
	private AutoUpdater() {
	}
	
	public static AutoUpdater getInstance() {
		if( instance == null) {
			instance = new AutoUpdater();
		}
		return instance;
	}
	
	@Override
	public final void execute() {
		try
		{
			final UpnpManager upnpManager = new UpnpManager();
			// Returns at once; the UPnP disable and re-enable happen on another thread while the
			// update check goes on.
			upnpManager.startUpnpAsync();
			
			try {
				NewsStore ns = NewsStore.getInstance();
				// The list size is discarded; any exception from the news store is logged and does
				// not stop the update check.
				ns.getNewsItems().size();
			} 
			catch (Exception e) {
				LoggingFW.log( 40000, this, "Newscaster error: " + e.getMessage());
			}

			final VersionManager v = VersionManager.getInstance();
			final boolean newVersionIsAvailable = v.checkForNewVersion();
			final boolean supportExpired = BuildExpiryChecker.getInstance().isExpired( false);
			// An expired support contract blocks the run only when there is something to install;
			// with no new version the run falls through to the paths below.
			if( supportExpired && newVersionIsAvailable) {
				LoggingFW.log( 20000, this, "A new version is available but support contract has expired. A valid support contract is required to get free upgrades");
				return;
			}
			
			final String autoUpdate = AppConfig.getInstance().getStringValue( "AutoUpdate", "true");
			// Any value other than exactly "true" turns auto update off; the admin is still mailed
			// when a new version exists, but nothing is downloaded.
			if( ! autoUpdate.equals( "true")) {
				if( newVersionIsAvailable) {
					sendUpdateNotification( false);
				}
				LoggingFW.log( 20000, this, "Running end of day task. Auto update is disabled.");
				return;
			}
			
			if( newVersionIsAvailable) {
				LoggingFW.log( 20000, this, "A new version is available for download...");
				// The second download step runs only if the first reports success; a failed first
				// step ends the run without waiting or restarting.
				if( v.downloadNewVersion()) {
					v.downloadStep2Xml();
				}
				else {
					return;
				}
			}
			else {
				LoggingFW.log( 20000, this, "Checking for new version. No update required.");
				return;
			}
			
			// Wait for the jobs to finish.
			for( int i=0; i<100; i++) {
				try {
					// Polls every 30 seconds for up to 100 rounds, so the wait lasts at most about
					// 50 minutes; an interrupt is only logged and the loop keeps going.
					Thread.sleep( 30000);
				} 
				catch (InterruptedException e) {
					LoggingFW.log( 40000, this, e.getMessage());
				}
				if( DownloadProgressManager.getInstance().isJobFinished()) {
					sendUpdateNotification( true);
					LoggingFW.log( 20000, this, "Restarting SynaMan after update.");
					final ServerManager httpServer = ServerManager.getInstance();
					// Mail and restart happen only once the download job reports finished; if it
					// never does, the loop ends after its last round without a restart.
					httpServer.restart( "127.0.0.1");
					return;
				}
				else if( i == 99) {
					LoggingFW.log( 40000, this, "Auto updater waited too long for the new files. No files were downloaded.");
				}
			}
		}
		catch( VelroniaException ex)	{
			LoggingFW.log( 40000, this, "Unable to check if a new version is available. Ensure your server is able to go out on the Internet using the HTTP port.");
		}
	}
	
	/**
	 * Sends an email notification to the admin about SynaMan update
	 * 
	 * @param updateApplied Should be set to true if an update 
	 * 						was downloaded and applied
	 */
	private void sendUpdateNotification( boolean updateApplied) {

		// Any setting other than exactly "true" suppresses both kinds of update mail.
		final String autoUpdateNotifications = AppConfig.getInstance().getStringValue( "AutoUpdateNotifications", "true");
		if( ! autoUpdateNotifications.equals( "true")) {
			// Enabled by default. Not worthy of a log message
			return;
		}
		
		String title, details;
		if( updateApplied) {
			title = "SynaMan has been updated to a newer build";
			details = "Your copy of SynaMan has been updated to a new version/build number. Please visit http://www.vendor.example/VersionHistory.htm for details.";
		}
		else {
			title = "A new version of SynaMan is available - action required.";
			details = "A new version of SynaMan is available for you to download. Since you have disabled auto updates, you need to manually apply this patch.\r\n\r\n" +
					  "Steps to update\r\n\r\n" +
					  "* Log in the web interface of SynaMan as admin\r\n" +
					  "* Click on 'Check for updates' on the right hand side.";
		}
		// The admin address is both sender and recipient, and it is the empty string when
		// adminEmail is not configured.
		final String destinationAdmin = AppConfig.getInstance().getStringValue( "adminEmail", "");
		final SmtpMailer mailer = PolicyAlertManager.getInstance().getMailer();
		mailer.setFromAddress( destinationAdmin);
		mailer.setFromName( "SynaMan update");
		try {
			// A send failure is logged and swallowed, so it never aborts the update or restart
			// that called this method.
			mailer.sendEmailWithOptions( destinationAdmin, "", "", title, details, false);
		} 
		catch( VelroniaException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}
	}
}
