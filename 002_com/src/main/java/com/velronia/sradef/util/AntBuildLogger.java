/*
 * Writes every Ant build, target, task and message event to standard output as one prefixed line,
 * and separately offers a static launcher that spawns a new JVM running the ApplicationStarter
 * class from AppLauncher.jar in the patches folder. The launcher sets the shared static launched
 * flag only after the process has been spawned without an IOException.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;

/**
 * Ant build listener that prints build events to the console. Also starts 
 * the application through the AppLauncher.jar from the patches folder.
 * 
 */
public final class AntBuildLogger implements BuildListener {

	/**
	 * Set to true only after launchApplication spawns the child process; nothing here resets it,
	 * and being public static it is shared by every caller.
	 */
	public static boolean launched = false;
	
	
	public static void launchApplication() {
		File patchesFolder = StaticConfig.getInstance().getPatchesFolder();
		
        File appLauncherJar = new File(patchesFolder, "AppLauncher.jar");
        // The four slots hold a plain "java -cp jar mainClass" command line and are filled only
        // when the jar exists.
        String[] cmdArray = new String[4];
        if (appLauncherJar.exists()) {
            // The custom.jvm.path system property, when set, takes priority over the jvmPath value
            // from AppConfig.
            cmdArray[0] = System.getProperty("custom.jvm.path", AppConfig.getInstance().getStringValue("jvmPath"));
            cmdArray[1] = "-cp";
            cmdArray[2] = appLauncherJar.getAbsolutePath();
            cmdArray[3] = "com.velronia.sradef.util.ApplicationStarter";
            
            try {
            	String workingFolder = StaticConfig.getInstance().getDataFolder();
            	System.out.println("Command line = " + CommonUtils.join(cmdArray, " "));
            	System.out.println("Current directory: " + workingFolder);
            	// A null or blank data folder makes the child inherit this process's working
            	// directory instead of being started in an empty path.
            	if (workingFolder != null && workingFolder.trim().length() > 0) {
            		Runtime.getRuntime().exec(cmdArray, null, new File(workingFolder));
            	} else {
            		Runtime.getRuntime().exec(cmdArray, null);
            	}
            	launched = true;
				
			} catch (IOException e) {
				// A spawn failure is only reported on standard error, so launched stays false and
				// the caller gets no exception.
				System.err.println("Could not spawn Engine Starter. " + e.getMessage());
			}
		} else {
			System.out.println("patches/AppLauncher.jar file was not found. Cannot start the application.");
		}
	}
	
	@Override
	public final void buildFinished(BuildEvent event) {
		System.out.println("Build finished - " + event.getMessage());

	}

	@Override
	public final void buildStarted(BuildEvent event) {
		System.out.println("Build started - " + event.getMessage());
	}

	@Override
	public final void messageLogged(BuildEvent event) {
		System.out.println("ANT message - " + event.getMessage());
	}

	@Override
	public final void targetFinished(BuildEvent event) {
		System.out.println("Target finished - " + event.getTarget().getName());
	}

	@Override
	public final void targetStarted(BuildEvent event) {
		System.out.println("Target started - " + event.getTarget().getName());
	}

	@Override
	public final void taskFinished(BuildEvent event) {
		System.out.println("Task finished - " + event.getTask().getTaskName());
	}

	@Override
	public final void taskStarted(BuildEvent event) {
		System.out.println("Task started - " + event.getTask().getTaskName());
	}

}
