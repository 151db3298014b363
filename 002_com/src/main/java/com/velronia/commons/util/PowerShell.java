/*
 * A shared singleton that runs a PowerShell script file through the Windows system powershell.exe
 * and collects its output. The command line is built from fixed switches, with an optional
 * execution-policy bypass. Standard output and standard error are drained at the same time so the
 * child process can finish.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs PowerShell scripts on Windows.
 */
public final class PowerShell {
	private static final PowerShell instance = new PowerShell();

	private PowerShell() {
	}

	public static PowerShell getInstance() {
		return instance;
	}

	private File executable() {
		// The path is built from the SystemRoot environment variable, falling back to C:\Windows
		// when that variable is not set.
		return new File(System.getenv().getOrDefault("SystemRoot", "C:\\Windows"), "System32\\WindowsPowerShell\\v1.0\\powershell.exe");
	}

	public boolean isAvailable() {
		// Checks the OS name first, so on other systems the Windows path is never probed.
		return OSInfo.isWindows() && executable().exists();
	}

	/**
	 * Runs the script file and collects its output.
	 * @param bypassPolicy run the script even if the execution policy forbids unsigned scripts
	 * @return the exit code of PowerShell, -1 if it could not be run
	 */
	public int execute(String scriptPath, StringBuffer stdout, StringBuffer stderr, boolean bypassPolicy) {
		List cmd = new ArrayList();
		cmd.add(executable().getPath());
		cmd.add("-NoProfile");
		cmd.add("-NonInteractive");
		if (bypassPolicy) {
			cmd.add("-ExecutionPolicy");
			cmd.add("Bypass");
		}
		cmd.add("-File");
		cmd.add(scriptPath);
		try {
			final Process p = new ProcessBuilder(cmd).start();
			// Closing the child's standard input means any prompt for input sees end of stream
			// instead of waiting.
			p.getOutputStream().close();
			final StringBuffer err = stderr;
			// Standard error is read on its own thread while this thread reads standard output.
			// Reading them one after the other could stall the script once the unread pipe filled.
			Thread errReader = new Thread() {
				public void run() {
					append(p.getErrorStream(), err);
				}
			};
			errReader.start();
			append(p.getInputStream(), stdout);
			// Waits for the process to exit, then joins the reader thread so stderr is complete
			// before returning.
			int exit = p.waitFor();
			errReader.join();
			return exit;
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to run PowerShell: " + e.getMessage());
			return -1;
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller and reports -1, the same value as a
			// failed launch.
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	/**
	 * Reads the stream to its end and decodes it with the platform default charset. A read error
	 * appends its message instead, so the text ends up in the caller's buffer.
	 */
	private static void append(InputStream in, StringBuffer sb) {
		try {
			sb.append(new String(in.readAllBytes(), Charset.defaultCharset()));
		} catch (IOException e) {
			sb.append(e.getMessage());
		}
	}
}
