/*
 * Installs or removes the SynaMan service, or prints the command line that would do so, with
 * settings read from config/service.properties under the working directory. main fills the
 * properties field before running any action, and the inherited install and uninstall steps read
 * names, log path and classpath through the getters below, falling back to built-in defaults for
 * each key absent from the file. Both start and stop classes point at ServerService.
 */
package com.velronia.wefmanager.installer;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.ServiceInstaller;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class SynaManServiceInstaller extends ServiceInstaller {
	
	private Properties properties;
	
	public static void main(String[] args) {
		
		if (args.length == 0){
			System.out.println("Usage: ServerServiceInstaller [-installService] [-uninstallService]");
			return;
		}
		
		SynaManServiceInstaller pi = new SynaManServiceInstaller();
		
		// Get the parameters
		pi.properties = new Properties();
		File file = null;
		if ( ( file = new File("config", "service.properties")).exists() ){
			try{
				FileReader fr = new FileReader( file );
				// If reading fails, the error is logged and the getters fall back to their
				// defaults.
				pi.properties.load(fr);
				fr.close();
			}catch(IOException ioe){
				LoggingFW.log(40000, pi, ioe.getMessage());
			}
		}
		
		try{
			// Only args[0] is checked, case-insensitively; an unrecognised value does nothing.
			if ( args[0].equalsIgnoreCase( "-installService" ) ){
				pi.installService(true);
			}else if ( args[0].equalsIgnoreCase( "-uninstallService" ) ){
				pi.uninstallService();
			}else if ( args[0].equalsIgnoreCase( "-dri" ) ){
				StringBuffer sb = new StringBuffer();
				// -dri and -dru print the install or uninstall command line to standard output
				// instead of running it.
				pi.buildCommandLineForInstall(sb, " ");
				System.out.println(sb.toString());
			}else if ( args[0].equalsIgnoreCase( "-dru" ) ){
				StringBuffer sb = new StringBuffer();
				pi.buildCommandLineForUninstall(sb, " ");
				System.out.println(sb.toString());
			}
		}catch(Throwable e){
			LoggingFW.log(40000, "ServerServiceInstaller", e.getMessage(), e);
		}
	}

	/**
	 * Intentionally does nothing.
	 *
	 *------------------------------------------------------------------------*/
	@Override
	protected void ensureJARFileExists() {
	}

	@Override
	protected String getStartClass() {
		return "com.velronia.wefmanager.installer.ServerService";
	}

	@Override
	protected String getStopClass() {
		return "com.velronia.wefmanager.installer.ServerService";
	}

	
	@Override
	protected String getServiceName() {
		return properties.getProperty("service.name", "SynaMan");
	}
	
	@Override
	protected String getServiceExeFileName() {
		return properties.getProperty("service.exe.name", "SynaMan.exe");
	}
	

	@Override
	protected String getLogPath() {
		File logDir = null;
		logDir = new File( properties.getProperty("log.folder.path", "logs"));
		return logDir.getAbsolutePath();
	}

	@Override
	protected String buildOptionsString( String appendOptions ){
		return buildOptionsString( appendOptions, properties );
	}
	

	@Override
	protected String getClassPathForLoader() {
		
		File libDir = null;
		libDir = new File( properties.getProperty("lib.folder.path", "lib"));
		if ( false == libDir.exists() ) {
			LoggingFW.log(40000, this, "Unable to locate " + libDir.getAbsolutePath() + ". Cannot assign classpath.");
			return "";
		}
		
		File [] files = null;
		// listFiles gives null when the path is not a directory or cannot be read.
		if ( null == (files = libDir.listFiles() ) ){
			LoggingFW.log(40000, this,	"Lib folder did not return any children. Cannot assign classpath.");
			return "";
		}

		StringBuffer cpSB = new StringBuffer(); 
		String line = null;
		// Example: a lib holding a.jar, notes.txt and b.JAR gives "<abs>/a.jar;<abs>/b.JAR", in
		// the order listFiles returns, separated by ";".
		for ( int i=0; i<files.length; i++){
			// The lowercase match keeps both .jar and .JAR.
			if ( false == files[i].getName().toLowerCase().endsWith(".jar") ) {
				continue; // Only JAR files go on the classpath
			}
			line = files[i].getAbsolutePath();				
			if ( cpSB.length() == 0 ){
				cpSB.append(line);
			}else{
				cpSB.append(";").append(line);
			}
		}
		return cpSB.toString();
		
	}

	@Override
	protected String getServiceDescription() {
		return properties.getProperty("service.description", "SynaMan");
	}

}
