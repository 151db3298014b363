/*
 * Builds and runs the service wrapper command lines that install, start, stop and delete the
 * Windows service. A subclass supplies the names, paths, classes and JVM options. installCommand
 * and serviceCommand assemble argument lists, and run executes a list and logs the wrapper's
 * output when it exits non-zero. The buildCommandLine methods give the same lists as text, without
 * running anything.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Installs and removes the server as a Windows service through the service wrapper executable,
 * which takes procrun style arguments: //IS//name (install), //ES//name (start), //DS//name (delete),
 * and runs the start and stop classes' static start(String[]) and stop(String[]) inside its JVM.
 */
public abstract class ServiceInstaller {

	protected abstract void ensureJARFileExists();

	protected abstract String getStartClass();

	protected abstract String getStopClass();

	protected abstract String getServiceName();

	protected abstract String getServiceExeFileName();

	protected abstract String getLogPath();

	protected abstract String getClassPathForLoader();

	protected abstract String getServiceDescription();

	/**
	 * The JVM options of the service, separated by ';'.
	 */
	protected abstract String buildOptionsString(String appendOptions);

	/**
	 * Joins the options of the "jvm.options" setting (separated by blanks) and the appended ones
	 * (separated by ';') into the wrapper's ';' separated form.
	 */
	protected String buildOptionsString(String appendOptions, Properties properties) {
		// For example, jvm.options "-Xmx512m  -Xms64m" with appended "-Da=1,-Db=2" gives
		// "-Xmx512m;-Xms64m;-Da=1;-Db=2".
		List options = new ArrayList();
		String configured = properties.getProperty("jvm.options", "").trim();
		if (configured.length() > 0) {
			options.addAll(java.util.Arrays.asList(configured.split("\\s+")));
		}
		if (appendOptions != null) {
			// Commas are turned into ';' so that either one separates the appended options.
			options.addAll(CommonUtils.splitList(appendOptions.replace(',', ';')));
		}
		return CommonUtils.join(options, ";");
	}

	private String exePath() {
		// Resolved against the current working directory. The same path is the command to run and
		// the --Install value.
		return new File(getServiceExeFileName()).getAbsolutePath();
	}

	private List installCommand() {
		List cmd = new ArrayList();
		cmd.add(exePath());
		cmd.add("//IS//" + getServiceName());
		cmd.add("--DisplayName=" + getServiceName());
		cmd.add("--Description=" + getServiceDescription());
		cmd.add("--Install=" + exePath());
		cmd.add("--Startup=auto");
		cmd.add("--Jvm=auto");
		cmd.add("--Classpath=" + getClassPathForLoader());
		// StartPath and the -Duser.dir option below both give the service the installer's current
		// folder as its working folder.
		cmd.add("--StartPath=" + new File("").getAbsolutePath());
		cmd.add("--StartMode=jvm");
		cmd.add("--StartClass=" + getStartClass());
		cmd.add("--StartMethod=start");
		cmd.add("--StopMode=jvm");
		cmd.add("--StopClass=" + getStopClass());
		cmd.add("--StopMethod=stop");
		cmd.add("--LogPath=" + getLogPath());
		String options = buildOptionsString("-Duser.dir=" + new File("").getAbsolutePath());
		// When there are no options, the --JvmOptions argument is left out entirely.
		if (options.length() > 0) {
			cmd.add("--JvmOptions=" + options);
		}
		return cmd;
	}

	private List serviceCommand(String action) {
		List cmd = new ArrayList();
		cmd.add(exePath());
		// For example, action "ES" with service name "MyServer" gives "//ES//MyServer".
		cmd.add("//" + action + "//" + getServiceName());
		return cmd;
	}

	public void buildCommandLineForInstall(StringBuffer sb, String separator) {
		sb.append(CommonUtils.join(installCommand(), separator));
	}

	public void buildCommandLineForUninstall(StringBuffer sb, String separator) {
		sb.append(CommonUtils.join(serviceCommand("DS"), separator));
	}

	/**
	 * Installs the service, and starts it if asked.
	 */
	public void installService(boolean start) {
		// Runs before anything is installed, so a subclass can make sure the jar exists first.
		ensureJARFileExists();
		run(installCommand());
		if (start) {
			// The start only runs if the install command did not throw. A non-zero exit from the
			// install is only logged, so the start is still tried.
			run(serviceCommand("ES"));
		}
	}

	public void uninstallService() {
		// Stops the service before deleting it. A failing stop is only logged, so the delete still
		// runs.
		run(serviceCommand("SS"));
		run(serviceCommand("DS"));
	}

	private void run(List cmd) {
		LoggingFW.log(20000, this, "Running " + CommonUtils.join(cmd, " "));
		try {
			// Merging stderr into stdout lets one read drain everything the wrapper prints.
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String output = CommonUtils.readStream(p.getInputStream());
			int exit = p.waitFor();
			if (exit != 0) {
				// cmd.get(1) is the //XX//name argument, which names the action that failed.
				LoggingFW.log(40000, this, cmd.get(1) + " failed with exit code " + exit + ". " + output);
			}
		} catch (IOException e) {
			// Only a failure to launch the wrapper throws. A non-zero exit code is logged instead.
			throw new VelroniaException("Unable to run " + cmd.get(0) + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
