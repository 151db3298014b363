/*
 * Runs on its own thread to execute the default target of step1.xml in the given folder as an Ant
 * project, then reports the outcome to DownloadProgressManager: a normal finish marks the job
 * finished, while any exception records its message and increments the error count instead. The
 * project is prepared in the order Ant needs: the ant.file property, init, registering the
 * ProjectHelper, parsing the file, and only then running the target.
 */
package com.velronia.sradef.util;

import com.velronia.commons.ant.task.DownloadProgressManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * This class runs Ant commands from step1.xml file.
 * 
 */
final class Step1Runner implements Runnable {
	
	private VersionManager manager;
	private final File folder;
	
	Step1Runner(VersionManager manager, File folder) {
		this.manager = manager;
		this.folder = folder;
	}

	@Override
	public final void run() {
		
		new com.velronia.commons.ant.AntInitializer();
		
		try {
			LoggingFW.log(20000, this, "Processing tasks in step 1");
			String fileName = new File(folder, VersionManager.STEPONE_FILE).getAbsolutePath();
			String buildFileName = fileName;
			File buildFile = null;
			Project project = new Project();
	        
	        buildFile = new File(buildFileName);
	        // Raising a missing file as an exception sends it through the same error-reporting
	        // path as an Ant failure, so the progress manager sees it.
	        if (!buildFile.exists()) {
	            throw new VelroniaException("Build file " + buildFileName + " not found");
	        }

	        project.setUserProperty("ant.file" , buildFile.getAbsolutePath());

	        project.init();

	        ProjectHelper helper = ProjectHelper.getProjectHelper();
	        project.addReference("ant.projectHelper", helper);
	        helper.parse(project, buildFile);

	        project.executeTarget(project.getDefaultTarget());
	        if (manager.listener != null) {
	        }
	        DownloadProgressManager.getInstance().markTheJobFinished();
		} catch (Exception e) {
			DownloadProgressManager.getInstance().setLastErrorMessage(e.getMessage());
			DownloadProgressManager.getInstance().incrementErrorCount();
			LoggingFW.log(40000, this, "Unable to run commands from Step1.xml file. " + e.getMessage(), e);
		}
	}
}
