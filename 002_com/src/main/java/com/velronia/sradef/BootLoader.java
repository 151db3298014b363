/*
 * Boots the application in a fixed order: logging from the settings, the app config and security
 * singletons, the page types, the startup class, the shutdown hook, then an embedded Tomcat.
 * startWebServer sets up HTTP, an optional second HTTP port and HTTPS, and records the HTTPS port
 * in httpsPort once that connector runs. The HTTPS branch also publishes its key store through the
 * javax.net.ssl system properties, which SmtpServer reads to load its TLS context, so an
 * SmtpServer started afterwards reuses that certificate.
 */
package com.velronia.sradef;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.pages.PageType;
import com.velronia.sradef.servlet.FrontController;
import com.velronia.sradef.servlet.handlers.PageTypeRegistry;

import java.io.File;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletRegistration;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Starts the server in the install folder (the working directory): the settings (config/server.properties),
 * logging, the app config, the user store, the page table, the startup class, then the web server with the
 * front controller at /app. Returns once the server is up; a shutdown hook runs the shutdown class.
 */
public final class BootLoader {
	/**
	 * Kept so the shutdown hook can stop Tomcat; null until startWebServer runs.
	 */
	private static Tomcat tomcat;
	/** The port of the HTTPS connector the server started with; 0 without one. */
	public static int httpsPort;

	private BootLoader() {
	}

	public static void main(String[] args) {
		// StaticConfig comes first because logging reads its config folder.
		StaticConfig settings = StaticConfig.getInstance();
		startLogging(settings);
		// The empty path resolves to the working directory, the install folder that all relative
		// paths use.
		LoggingFW.log(20000, "BootLoader", "Starting in " + new File("").getAbsolutePath());

		// Both singletons are created here so their files load before any page or request needs
		// them.
		AppConfig.getInstance();
		SecurityManager.getInstance();
		loadPages(settings.getProperties());

		// The startup class runs before the web server, so it can prepare state for the first
		// request.
		runClass(settings.getProperty("startupClass", ""));
		final String shutdownClass = settings.getProperty("shutdownClass", "");
		// Registered before the web server starts, so the shutdown class runs even when startup
		// later fails.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				runClass(shutdownClass);
				try {
					if (tomcat != null) {
						// Stop errors are ignored because the JVM is already shutting down.
						tomcat.stop();
					}
				} catch (Exception e) {
					// the process ends anyway
				}
			}
		}));

		try {
			startWebServer(settings);
		} catch (Exception e) {
			LoggingFW.log(40000, "BootLoader", "Unable to start the web server: " + e.getMessage(), e);
			// Logged and rethrown so main ends with the failure.
			throw new IllegalStateException("Unable to start the web server", e);
		}
	}

	private static void startLogging(StaticConfig settings) {
		// Creates logs under the working directory before log4j is configured, so file appenders
		// that use that relative folder can open their files.
		new File("logs").mkdirs();
		File f = new File(settings.getConfigFolder(), "log4j.properties");
		if (f.exists()) {
			PropertyConfigurator.configure(f.getPath());
		} else {
			// Without the file, log4j logs to the console with its basic setup.
			BasicConfigurator.configure();
		}
	}

	/** Lines page.name=handler class,level of the settings. */
	private static void loadPages(Properties p) {
		// Only keys starting with "page." count; the rest of the key, after those five characters,
		// is the page name.
		for (String key : p.stringPropertyNames()) {
			if (!key.startsWith("page.")) {
				continue;
			}
			// For example, page.inbox=com.x.InboxHandler, 2 registers page inbox with that class
			// and priority 2; without a comma the priority is 1.
			String[] v = p.getProperty(key).split(",");
			PageType page = new PageType();
			page.setName(key.substring(5));
			page.setHandlerClass(v[0].trim());
			// A level that is not a number throws NumberFormatException out of main.
			page.setPriority(v.length > 1 ? Integer.parseInt(v[1].trim()) : 1);
			PageTypeRegistry.getInstance().register(page);
		}
	}

	private static void runClass(String className) {
		// A blank name means no class is configured.
		if (className == null || className.trim().length() == 0) {
			return;
		}
		// The class must be a Runnable with a no-argument constructor; any failure, including one
		// thrown by run, is logged and startup continues.
		try {
			((Runnable) Class.forName(className.trim()).getDeclaredConstructor().newInstance()).run();
		} catch (Exception e) {
			LoggingFW.log(40000, "BootLoader", "Unable to run " + className + ": " + e, e);
		}
	}

	private static Connector connector(int port, String address) {
		Connector c = new Connector();
		c.setPort(port);
		c.setURIEncoding("UTF-8");
		// An empty address leaves the connector listening on all interfaces.
		if (address.length() > 0) {
			c.setProperty("address", address);
		}
		return c;
	}

	private static void startWebServer(StaticConfig settings) throws Exception {
		AppConfig config = AppConfig.getInstance();
		String address = config.getStringValue("httpIP").trim();
		String webRoot = settings.getWebRootDir(true);

		tomcat = new Tomcat();
		tomcat.setBaseDir(webRoot);
		// Port 6060 is used when httpPort is unset or not a number.
		Connector http = connector(config.getIntValue("httpPort", 6060), address);
		tomcat.setConnector(http);
		// An optional second plain HTTP port on the same address.
		int port2 = config.getIntValue("httpPort2", 0);
		if (port2 > 0) {
			tomcat.getService().addConnector(connector(port2, address));
		}
		int sslPort = config.getIntValue("httpPortSSL", 0);
		// The key store lives in sslCert under the web root; a system property can change its file
		// name.
		File keystore = new File(webRoot + "/sslCert/" + System.getProperty("SSLCertificateFileName", "synaman.keystore"));
		Connector ssl = null;
		// HTTPS is set up only when a port is configured and the key store file exists; otherwise
		// no HTTPS connector is added and httpsPort stays 0.
		if (sslPort > 0 && keystore.exists()) {
			ssl = connector(sslPort, address);
			ssl.setSecure(true);
			ssl.setScheme("https");
			ssl.setProperty("SSLEnabled", "true");
			SSLHostConfig host = new SSLHostConfig();
			SSLHostConfigCertificate cert = new SSLHostConfigCertificate(host, SSLHostConfigCertificate.Type.UNDEFINED);
			// The settings' password wins; the system property is only a fallback.
			String password = settings.getProperty("SSLCertificatePassword", System.getProperty("SSLCertificatePassword", ""));
			String type = settings.getProperty("KeystoreTypeForTC", "JKS");
			cert.setCertificateKeystoreFile(keystore.getAbsolutePath());
			cert.setCertificateKeystorePassword(password);
			cert.setCertificateKeystoreType(type);
			// the embedded SMTP server offers TLS with the same certificate
			System.setProperty("https.server.is.using.ssl", "true");
			System.setProperty("javax.net.ssl.keyStore", keystore.getAbsolutePath());
			System.setProperty("javax.net.ssl.keyStorePassword", password);
			System.setProperty("javax.net.ssl.keyStoreType", type);
			host.addCertificate(cert);
			ssl.addSslHostConfig(host);
			tomcat.getService().addConnector(ssl);
		}

		// The root web application is served at the empty context path from webapps/ROOT under the
		// web root.
		Context ctx = tomcat.addWebapp("", new File(webRoot, "webapps/ROOT").getAbsolutePath());
		StandardJarScanner scanner = new StandardJarScanner();
		// JARs on the class path and JARs named in manifests are not scanned, only the webapp's
		// own.
		scanner.setScanClassPath(false);
		scanner.setScanManifest(false);
		ctx.setJarScanner(scanner);
		final String rpcPath = settings.getProperty("gwtRpcPath", "");
		final String rpcClass = settings.getProperty("gwtRpcServlet", "");
		// Servlets and the filter are registered here, during context startup, as the Servlet API
		// requires for dynamic registration.
		ctx.addServletContainerInitializer(new ServletContainerInitializer() {
			public void onStartup(java.util.Set<Class<?>> classes, javax.servlet.ServletContext sc) {
				FrontController controller = new FrontController();
				ServletRegistration.Dynamic app = sc.addServlet("app", controller);
				app.addMapping("/app");
				// The same FrontController instance is also registered as a listener, so it
				// receives the context's listener events.
				sc.addListener(controller);
				FilterRegistration.Dynamic filter = sc.addFilter("WebFilter", "com.velronia.wefmanager.bean.WebFilter");
				// Covers all paths for direct requests only; false places it before filters
				// declared in the webapp's descriptor.
				filter.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/*");
				// The RPC servlet is added only when both its path and its class are set.
				if (rpcPath.length() > 0 && rpcClass.length() > 0) {
					sc.addServlet("gwtRpc", rpcClass).addMapping(rpcPath);
				}
			}
		}, null);

		tomcat.start();
		// httpsPort is published only when the HTTPS connector actually started.
		if (ssl != null && ssl.getState() == LifecycleState.STARTED) {
			httpsPort = sslPort;
		}
		// Tomcat leaves a connector that could not bind in the FAILED state; a fallback connector
		// is then added only when failureOverHttpPort is above 0.
		if (http.getState() == LifecycleState.FAILED) {
			int fallback = config.getIntValue("failureOverHttpPort", 0);
			LoggingFW.log(40000, "BootLoader", "Port " + http.getPort() + " is not available; using port " + fallback);
			if (fallback > 0) {
				tomcat.getService().addConnector(connector(fallback, address));
			}
		}
		LoggingFW.log(20000, "BootLoader", "Web server started on port " + http.getLocalPort());
	}
}
