/*
 * Applet shell for the client. init installs the system look and feel and builds the UI
 * synchronously on the event thread. start initializes user preferences, and stop prunes the cache
 * directory. Failures in init are only printed, so init returns normally even when the UI build
 * fails.
 */
package com.velronia.wefmanager.client;

import java.io.File;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Applet entry point of the file manager client.
 *
 */
public class SynaManApplet extends JApplet {

	MainPanel frame; 
	/**
	 * Created when the applet object is constructed, before init runs.
	 */
	DefaultServerConnection connection = new DefaultServerConnection();

	/* (non-Javadoc)
	 * @see java.applet.Applet#stop()
	 */
	@Override
	public void stop() {
		UserPreferences x = UserPreferences.getInstance( null);
		UserPreferences preferences = x;
		File f;
		if( (f = UserPreferences.getCacheDir()).exists()) {
			File []files = f.listFiles();
			for( int i=0; i<files.length; i++) {
				// Files last modified more than 86,400,000 ms (24 hours) ago are deleted; newer
				// ones are kept.
				if( files[i].lastModified() < (System.currentTimeMillis() - ( 24L * 60L * 60L * 1000L)/*24hours*/)) {
					files[i].delete();
				}
			}
		}
	}
	
	
	/* (non-Javadoc)
	 * @see java.applet.Applet#init()
	 */
	@Override
	public void init() {

		try {
			UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			System.err.println( "Cannot install look and feel on this platform:" + e.getMessage());
		}
			
		// Run a task in the Event-Dispatching thread to build the UI
		final SynaManApplet applet = this;
		try {
			// invokeAndWait blocks until CreateUiTask finishes, so init returns only after the UI
			// has been built or has failed.
			SwingUtilities.invokeAndWait( new CreateUiTask( this, applet));
		} catch (Exception e) {
			System.err.println( "Error loading applet. " + e.getMessage());
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see java.applet.Applet#start()
	 */
	@Override
	public void start() {
		UserPreferences x = UserPreferences.getInstance( null);
		UserPreferences preferences = x;
		preferences.initialize();
	}

}
