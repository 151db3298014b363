package com.velronia.wefmanager.installer;

import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.BootLoader;

public class ServerService {

	private static ServerService  instance = null;
	private static boolean stopRequested = false;
	
	private ServerService() {
		
	}
	
	public static ServerService getInstance(){
		if ( instance == null ){
			instance = new ServerService();
		}
		return instance;
	}
	
	
	/**----------------------------------------------------------------------
	 * Executed when service is started. The args has the service parameters.
	 * 
	 * @param args
	 *
	 *------------------------------------------------------------------------*/
	public static void start(String[] args) {
		System.out.println( "Starting service..." );
		// start() delegates to main(), so it does not return until the process exits.
		main(args);
	}

	/**----------------------------------------------------------------------
	 * Starts the boot loader and keeps running until a stop is requested.
	 *
	 * @param args 
	 *------------------------------------------------------------------------*/
	public static void main(String[] args) {
		
		// Start the boot loader
		BootLoader.main(args);
		
		
		// Echo a message in every 20 seconds
		System.out.println ( "Current directory: " + System.getProperty("user.dir") );
		// Keeps this thread alive after BootLoader.main returns, printing a line every 20 seconds.
		// stop() ends the process through System.exit, so the loop need not observe the flag.
		while (true == (stopRequested == false) ){
			CommonUtils.sleep(20000);
			System.out.println ( "Slept" );
		}
	}
	
	/**----------------------------------------------------------------------
	 * Executed when service is stopped. The args has the service parameters.
	 * 
	 * @param args 
	 *------------------------------------------------------------------------*/
	public static void stop(String[] args) {
		System.out.println( "Stopping service..." );
		stopRequested = true;
		// Ends the JVM, including the loop in main().
		System.exit(0);
	}
	
}
