/*
 * Startup sequence that, when run, fixes the application version, sets process-wide system
 * properties, connects shared singletons to local implementations (file server, audit identity,
 * folder permissions, security, authentication), applies optional proxy and SSL settings, and
 * registers four page handlers. Most settings are read from AppConfig, with a default used when a
 * key is absent. Some singletons are fetched with the result unused, for the side effect of the
 * call alone. Two background threads are started, each given this instance: DelayedStartupTask
 * during run and DelayedNewsRefresher from initializeNews. run sets the build number before it
 * calls initializeNews, which passes that number on to NewsStore.
 */
package com.velronia.wefmanager;

import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.ajaxfe.server.FileManager;
import com.velronia.ajaxofd.server.FolderManager;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommandExecutor;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.InstanceTracker;
import com.velronia.commons.util.SequenceGenerator;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.auth.AppSecurityDelegate;
import com.velronia.sradef.auth.SmtAuthenticator;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.filter.UserAgentFilter;
import com.velronia.sradef.pages.PageType;
import com.velronia.sradef.servlet.handlers.PageTypeRegistry;
import com.velronia.sradef.util.AuthenticationManager;
import com.velronia.sradef.util.EndOfDayScheduler;
import com.velronia.sradef.util.NewsStore;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.maintenance.PlaceholderHolder;
import com.velronia.wefmanager.handlers.CalendarInterface;
import com.velronia.wefmanager.maintenance.CachedJspHandler;
import com.velronia.wefmanager.maintenance.SerialResetHandler;
import com.velronia.wefmanager.maintenance.UpdateHandler;
import com.velronia.wefmanager.fileops.FileManagerServer;
import com.velronia.wefmanager.users.SynaManUserIdentifier;
import com.velronia.wefmanager.util.ActivityLog;
import com.velronia.wefmanager.util.AutoUpdater;
import com.velronia.wefmanager.util.DiscoveryPinger;
import com.velronia.wefmanager.util.GlobalNotifier;
import com.velronia.wefmanager.util.LicenseManager;
import com.velronia.wefmanager.util.LoggerManager;
import com.velronia.wefmanager.util.PolicyAlertManager;
import com.velronia.wefmanager.util.SessionCleanupListener;
import com.velronia.wefmanager.util.TriggerManager;
import com.velronia.wefmanager.util.UpnpManager;
import com.velronia.wefmanager.util.WebappUpdater;
import com.velronia.commons.net.mail.AuthDelegateCache;
import com.velronia.commons.util.scheduling.TaskScheduler;

import java.io.File;
import java.net.InetAddress;

public class Ignition implements Runnable {


	/**
	 * Configures the shared NewsStore and hands the refresh to a DelayedNewsRefresher on a new
	 * thread, so this returns without waiting for it. The build number copied here is whatever
	 * VersionManager holds at call time; run stores it first.
	 */
	public void initializeNews() {
		
		NewsStore.getInstance().setProductId(2);
		NewsStore.getInstance().setBuildNumber(VersionManager.getInstance().getBuildNumber());
		NewsStore.getInstance().setFeedUrl(AppConfig.getInstance ().getStringValue(CommonUtils.unscramble("mr")));
		DelayedNewsRefresher worker = new DelayedNewsRefresher(this);
		new Thread(worker).start();
	}




	public void run() {
		
		// The build number is 1468 unless ManualVersion.txt in the working directory holds an
		// integer; a file containing " 1500\n" gives 1500 after trim. The file is deleted only
		// after a successful parse, so the override lasts one startup. On any failure the
		// Throwable is swallowed, the default stays and the file is left in place.
		int buildNumber = 1468;

		try {
			File f = new File("ManualVersion.txt");
			if(f.exists()) {
				buildNumber = Integer.parseInt(CommonUtils.readFileToString(f).trim());
				f.delete();
			}			
		} catch(Throwable e) { }
		
		VersionManager.getInstance().setMajorVersion("3");
		VersionManager.getInstance().setMinorVersion("9");
		VersionManager.getInstance().setBuildNumber(buildNumber);
		
		LoggingFW.log (20000, this,  "Starting up..." );

		UserAgentFilter.getInstance().addUserAgent("SynaManCli");
		UserAgentFilter.getInstance().addUserAgent("velronia.http.user.agent");
		
		System.setProperty ("velronia.xml.encoding", "UTF-8");

		// Sets the mail charset only when none was given; an explicit value equal to the "missing"
		// marker is overwritten as well.
		if (System.getProperty("mail.mime.charset", "missing").equals("missing")) {
			System.setProperty("mail.mime.charset", "UTF-8");
		}

		PolicyAlertManager.getInstance();

		FileManager.getInstance().setServer(new FileManagerServer());
		AuditLogger.getInstance().setUserIdProvider(new SynaManUserIdentifier());
		AuditLogger.getInstance().setActivityListener(ActivityLog.getInstance());


		// The proxy is enabled only when the host is non-empty and the port is positive. A host
		// with port 0 leaves it off.
		boolean hasProxy = (AppConfig.getInstance ().getStringValue("httpProxyHost", "").length() > 0 && AppConfig.getInstance ().getIntValue("httpProxyPort", 0) > 0);		
		if(hasProxy){
			CommonUtils.setProxy(AppConfig.getInstance ().getStringValue("httpProxyHost"), 
					AppConfig.getInstance ().getIntValue("httpProxyPort", 0), 
					-1,
					"", 
					AppConfig.getInstance().getStringValue("httpProxyUser", ""),
					AppConfig.getInstance ().getStringValue("httpProxyPassword", ""));
			LoggingFW.log (20000, this,  "Http proxy server is enabled.");
		}
		
		TaskScheduler.setInterval(15);
		DiscoveryPinger.start();
		EndOfDayScheduler.getInstance().addTask(AutoUpdater.getInstance());
		WebappUpdater.getInstance();
		
		// Both certificate properties are filled only when absent or empty, so values supplied at
		// launch take precedence.
		if (System.getProperty("SSLCertificateFileName", "").equals("")){
			System.setProperty("SSLCertificateFileName", "synaman.keystore");
		}
		if (System.getProperty("SSLCertificatePassword", "").equals("")){
			System.setProperty("SSLCertificatePassword", "synaman");
		}
		
		// Runs only when an SSL port above 0 is configured. A .pfx file in the web root's sslCert
		// folder wins by switching the file name property. Otherwise, if the keystore is missing,
		// keytool from the running JRE creates a self-signed 2048-bit RSA key, valid 3650 days,
		// with the local host name as CN. The password property is used for both store and key. If
		// the keystore already exists, nothing changes here.
		if(AppConfig.getInstance ().getIntValue("httpPortSSL", 0) > 0){
			
			File f = new File (StaticConfig.getInstance().getWebRootDir(true) + "/sslCert/synaman.keystore");
			File f0 = new File (StaticConfig.getInstance().getWebRootDir(true) + "/sslCert/synaman.pfx");
			
			if(f0.exists()){
				System.setProperty("SSLCertificateFileName", "synaman.pfx");
			} else {
				if (!f.exists()){
					// Creates sslCert on first run so keytool can write the keystore into it.
					f.getParentFile().mkdirs();
					LoggingFW.log (40000, this, "SSL certificate not found. Will create a self-signed certificate.");
					String password = System.getProperty("SSLCertificatePassword");
	
					try {
						// A false result or an exception, such as a failed host name lookup, is
						// only logged, and startup continues without a certificate.
						if (!new CommandExecutor().execute(new String[] {new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
								"-alias", "synaman", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + InetAddress.getLocalHost().getHostName(),
								"-storetype", "JKS", "-keystore", f.getPath(), "-storepass", password, "-keypass", password}, null)) {
							LoggingFW.log (40000, this, "Unable to create SSL certificate.");
						}
					} catch (Exception e) {
						LoggingFW.log (40000, this, "Unable to create SSL certificate. " + e.getMessage());
					}
				}
			}
		}

		
		CommonUtils.prepareDirectory(new File(FileManagerServer.zippedTmpDirName));
		SessionCleanupListener.getInstance();

		if (AppConfig.getInstance().getBooleanValue ("UseForwardedIPForLogging")) {
			System.setProperty("UseForwardedIPForLogging", "true");
		}

		// Falls back to "/synaman" when the key is not configured.
		System.setProperty("modProxyDirectoryName", AppConfig.getInstance().getStringValue("modProxyDirectoryName", "/synaman"));

		FolderManager.getInstance().setPermissionManager(new WorkerPermissionManager (this));

		// Start the embedded SMTP server in the background after a delay
		DelayedStartupTask worker = new DelayedStartupTask(this);
		new Thread(worker).start();
		//        Start the CalendarInterface
		new CalendarInterface ();	
		
		PageType pageType;
		
		// Each of the four page types gets priority 0 and a handler identified by class name. The
		// handler is instantiated only to read that name. The page names are unscrambled at run
		// time.
		pageType = new PageType();
		pageType.setName(CommonUtils.unscramble("xst`dAfmhoddkr"));
		pageType.setPriority(0);//Priority
		pageType.setHandlerClass (new PlaceholderHolder().getClass().getName());
		PageTypeRegistry.getInstance().register(pageType);
		
		pageType = new PageType();
		pageType.setName(CommonUtils.unscramble("ds`coTcdbqne"));
		pageType.setPriority(0);//Priority
		pageType.setHandlerClass (new UpdateHandler ().getClass().getName());
		PageTypeRegistry.getInstance().register(pageType);

		pageType = new PageType();
		pageType.setName(CommonUtils.unscramble("dr`dkObhKsdrdq"));
		pageType.setPriority(0);//Priority
		pageType.setHandlerClass (new SerialResetHandler ().getClass().getName());
		PageTypeRegistry.getInstance().register(pageType);

		pageType = new PageType();
		pageType.setName(CommonUtils.unscramble("dgb`BorImc"));
		pageType.setPriority(0);//Priority
		pageType.setHandlerClass (new CachedJspHandler ().getClass().getName());
		PageTypeRegistry.getInstance().register(pageType);
		
		Brander.getInstance().initializeImage();
		this.initializeNews();
		
		// Uses a mask of 255 when "enabledLoggers" is not configured.
		LoggerManager.getInstance().applyLoggingMask(AppConfig.getInstance().getIntValue("enabledLoggers", 255));
		
		com.velronia.sradef.config.SecurityManager.getInstance ().setSecurityDelegate (new AppSecurityDelegate());
		
		AuthenticationManager.getInstance().setAuthenticator(new SmtAuthenticator());
		
		LicenseManager licenseManager = new LicenseManager();
		// Below status 3 the application title is replaced by an unscrambled string; at 3 or above
		// the title is left as it was.
		if(licenseManager.getLicenseStatus() < 3){
			String msg = CommonUtils.unscramble("qdf`m`L dkhE rbhqsdl`mxR - m`L`mxR");
			StaticConfig.getInstance().setApplicationTitle(msg);
		}
		
		TriggerManager.getInstance();
		GlobalNotifier.getInstance();
		
		if(!AppConfig.getInstance().getBooleanValue("disableCsrfPrevention")){
			System.setProperty("enable.CSRF.prevention", "true");
		}
		
		// An empty string is stored when browsers may save credentials, and "off" otherwise.
		System.setProperty("set.login.autocomplete", AppConfig.getInstance().getBooleanValue("allowBrowsersToSaveCredentials") ? "" : "off");

		// Writes "true" or "false" from the same flag. After this line the property is set in both
		// cases, while the block above set it only when prevention was enabled.
		System.setProperty("enable.CSRF.prevention", (!AppConfig.getInstance().getBooleanValue("disableCsrfPrevention")) + "");
		System.setProperty("hackStreamHandlerProperty", "true");

		new UpnpManager().enableUpnp();

		// A result of -5555, the default passed here, marks the key as unset. Only then is 55222
		// stored: setConfigValue is tried first, and addConfigValue is used when that returns
		// false. An InvalidInputException is logged and startup continues.
		if(AppConfig.getInstance ().getIntValue("failureOverHttpPort", -5555) == -5555){

			try {
				if(!AppConfig.getInstance().setConfigValue("failureOverHttpPort", "55222")){
					AppConfig.getInstance().addConfigValue("failureOverHttpPort", "55222", (short)2);			
				}
			} catch (InvalidInputException e) {
				LoggingFW.log (40000, this, "Unable to set default value for failureOverHttpPort. " + e.getMessage());			
			}
		}


		String delegateHost = AppConfig.getInstance().getStringValue("authDelegateHost", "");
		int delegatePort = AppConfig.getInstance().getIntValue("authDelegatePort", 0);
		// The delegate cache is configured only when a non-empty host and a positive port are both
		// set. The encryption type defaults to 0.
		if(!delegateHost.isEmpty() && delegatePort > 0){
			AuthDelegateCache.getInstance().configure(delegateHost, delegatePort, AppConfig.getInstance().getIntValue("authDelegateEncType", 0));
		}

		InstanceTracker.getInstance().record("Symn", SequenceGenerator.getInstance().getCounter("SynaManInstanceCounter"));

	}

}
